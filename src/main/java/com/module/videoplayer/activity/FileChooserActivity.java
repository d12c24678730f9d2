/*
 * Lets the user browse the device file system in a popup-style screen and returns a chosen path to
 * the caller. onCreate reads the mode and starting directory from the intent, splits the
 * directory's absolute path into pathParts and lists its entries through reloadFiles. Opening a
 * readable folder appends its name to pathParts, and the up control removes the last part and
 * trims currentDir, so both must change together. After each reload the adapter is refilled from
 * fileList and the label is rebuilt from pathParts. Picking a file, or the reset or ok control,
 * finishes with a result under KEY_INTENT_FILE_VALUE.
 */
package com.module.videoplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.adapter.FileAdapter;
import com.module.videoplayer.config.AppConstants;
import com.module.videoplayer.data.LocalFileData;
import com.module.videoplayer.log.VideoUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileChooserActivity extends Activity implements View.OnClickListener {
    // 100: folders only, 101: video files, 102: subtitle files
    private static int mode = -1;

    private static final String[] videoExtensions = AppConstants.videoExtensions;
    private static final String[] subtitleExtensions = AppConstants.subtitleExtensions;

    private RelativeLayout contentLayout;
    private RelativeLayout buttonLayout;
    private TextView titleView;
    private TextView resetView;

    private ListView folderList;
    private FileAdapter adapter;

    /**
     * Segments of currentDir's absolute path, for example "/storage/emulated/0" splits into "",
     * "storage", "emulated", "0", while "/" splits into no parts at all.
     */
    ArrayList<String> pathParts = new ArrayList<String>();
    private TextView dirView;
    private List<LocalFileData> fileList = new ArrayList<LocalFileData>();
    private File currentDir = null;
    private String selectedName;

    /**
     * True when the last reload listed no entries; file clicks are ignored while it is set.
     */
    private boolean noFiles = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_option_menu_subtitle_open);

        // A missing extra means video mode; mode 100 keeps the layout's default styling because
        // neither branch below matches it.
        mode = getIntent().getIntExtra("KEY_INTENT_CURRENT_ACTION", 101);

        contentLayout = (RelativeLayout) findViewById(R.id.popupsubtitleopen_rl_content);
        buttonLayout = (RelativeLayout) findViewById(R.id.popupsubtitleopen_rl_buttons);
        titleView = (TextView) findViewById(R.id.popupsubtitleopen_tv_title);
        resetView = (TextView) findViewById(R.id.popupsubtitleopen_tv_reset);
        resetView.setOnClickListener(this);
        findViewById(R.id.popupsubtitleopen_tv_ok).setOnClickListener(this);

        if (mode == 101) {
            contentLayout.setBackgroundResource(R.drawable.rectround_solid_black_30_border_dodgerblue2);
            titleView.setTextColor(Color.WHITE);
            buttonLayout.setVisibility(View.GONE);
            resetView.setVisibility(View.VISIBLE);
        } else if (mode == 102) {
            contentLayout.setBackgroundResource(R.drawable.rectround_solid_floralwhite_border_gainsboro);
            titleView.setTextColor(Color.DKGRAY);
            buttonLayout.setVisibility(View.VISIBLE);
            resetView.setVisibility(View.GONE);
        }

        String DIR_START = getIntent().getStringExtra("KEY_INTENT_DIR_START");
        VideoUtils.logInfo("[ActivityFileChooser]DIR_START = " + DIR_START);
        // The start directory is used only if it names an existing directory; otherwise external
        // storage is tried if readable, then the root.
        if (DIR_START != null && DIR_START.length() > 0) {
            final File newDir = new File(DIR_START);
            if (newDir.isDirectory())
                currentDir = newDir;
        }
        if (currentDir == null) {
            if (Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canRead())
                currentDir = Environment.getExternalStorageDirectory();
            else
                currentDir = new File("/");
        }

        pathParts.clear();
        for (String p : currentDir.getAbsolutePath().split("/")) {
            pathParts.add(p);
        }

        // Runs before the adapter exists, so fileList is copied into the adapter once it is
        // created further down.
        reloadFiles();
        dirView = (TextView) findViewById(R.id.popupsubtitleopen_tv_dir);
        findViewById(R.id.popupsubtitleopen_iv_up).setOnClickListener(this);
        folderList = (ListView) findViewById(R.id.popupsubtitleopen_lv_folder);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LocalFileData userSelected = fileList.get(position);
                selectedName = userSelected.getName();
                final File sel = new File(currentDir + "/" + selectedName);

                if (sel.isDirectory()) {
                    if (sel.canRead()) {
                        // pathParts grows in step with currentDir so the up control can later
                        // strip this same name.
                        pathParts.add(selectedName);
                        currentDir = sel;
                        reloadFiles();

                        adapter.clear();
                        adapter.addAll(fileList);
                        adapter.notifyDataSetChanged();
                        updatePathLabel();
                    }
                } else {
                    // Any non-directory entry is returned as an absolute path and the screen
                    // closes.
                    if (!noFiles) {
                        Intent intent = new Intent();
                        intent.putExtra("KEY_INTENT_FILE_VALUE", sel.getAbsolutePath());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });
        int resId = R.layout.listview_popupitem_filechooser;
        adapter = new FileAdapter(this, resId, mode);
        adapter.addAll(fileList);
        folderList.setAdapter(adapter);
        updatePathLabel();
    }

    @Override
    public void onResume() {
        // Passing 0 for both animations turns off the transition when the screen resumes and when
        // it pauses.
        overridePendingTransition(0, 0);
        super.onResume();
    }

    @Override
    public void onPause() {
        overridePendingTransition(0, 0);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void updatePathLabel() {
        // Joins the parts with a trailing slash, so "", "storage", "emulated", "0" gives
        // "/storage/emulated/0/"; with no parts the label is "/" and the up control is disabled.
        String npath = "";
        for (int i = 0; i < pathParts.size(); i++) {
            npath += pathParts.get(i) + "/";
        }

        if (pathParts.size() == 0) {
            findViewById(R.id.popupsubtitleopen_iv_up).setEnabled(false);
            npath = "/";
        } else {
            findViewById(R.id.popupsubtitleopen_iv_up).setEnabled(true);
        }

        dirView.setText(npath);
    }

    private void reloadFiles() {
        // check dir
        try {
            // A SecurityException from creating the directory is swallowed so listing still goes
            // ahead.
            currentDir.mkdirs();
        } catch (SecurityException e) {
            // no permission to create the directory
        }

        fileList.clear();
        if (currentDir.exists() && currentDir.canRead()) {
            // Mode 100 keeps directories only; modes 101 and 102 keep every directory plus files
            // whose names end with one of the mode's extensions, matched case-sensitively; any
            // other mode keeps everything.
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    File sel = new File(dir, filename);
                    if (mode == 100)
                        return sel.isDirectory();

                    if (mode == 101) {
                        if (sel.isFile()) {
                            for (String ext : videoExtensions)
                                if (sel.getName().endsWith(ext))
                                    return true;
                            return false;
                        } else {
                            return true;
                        }
                    } else if (mode == 102) {
                        if (sel.isFile()) {
                            for (String ext : subtitleExtensions)
                                if (sel.getName().endsWith(ext))
                                    return true;
                            return false;
                        }

                        return true;
                    }

                    return true;
                }
            };

            // list returns null when the directory cannot be read, which leaves fileList empty and
            // sets noFiles.
            String[] fList = currentDir.list(filter);

            if (fList != null) {
                noFiles = false;
                for (int i = 0; i < fList.length; i++) {
                    File sel = new File(currentDir, fList[i]);

                    boolean canRead = sel.canRead();
                    // Each entry stores its name, 1 or 0 for directory, and 1 or 0 for
                    // readability.
                    fileList.add(i, new LocalFileData(fList[i], sel.isDirectory() ? 1 : 0, canRead ? 1 : 0));
                }
            }

            if (fileList.size() == 0) {
                noFiles = true;
            } else {
                // Collections.sort is stable, so sorting by name and then by directory flag puts
                // folders first, with each group kept in case-insensitive name order.
                Collections.sort(fileList, new NameComparator());
                Collections.sort(fileList, new DirsFirstComparator());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.popupsubtitleopen_iv_up) {
            // Removes the last segment and cuts currentDir at that name's last occurrence, so
            // "/storage/emulated/0" with last "0" becomes "/storage/emulated/".
            String last = pathParts.remove(pathParts.size() - 1);
            currentDir = new File(currentDir.toString().substring(0, currentDir.toString().lastIndexOf(last)));
            reloadFiles();

            adapter.clear();
            adapter.addAll(fileList);
            adapter.notifyDataSetChanged();
            updatePathLabel();
        } else if (v.getId() == R.id.popupsubtitleopen_tv_reset) {
            Intent intent = new Intent();
            intent.putExtra("KEY_INTENT_FILE_VALUE", "");
            setResult(RESULT_OK, intent);
            finish();
        } else if (v.getId() == R.id.popupsubtitleopen_tv_ok) {
            Intent intent = new Intent();
            intent.putExtra("KEY_INTENT_FILE_VALUE", "");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Puts entries with directory flag 1 before all others; equal flags compare as 0 so the
     * earlier name order is kept.
     */
    private class DirsFirstComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareDirsFirst((LocalFileData) o1, (LocalFileData) o2);
        }

        public int compareDirsFirst(LocalFileData o1, LocalFileData o2) {
            if (o1.getDir() == o2.getDir())
                return 0;
            else if (o1.getDir() == 1)
                return -1;
            else
                return 1;
        }
    }

    /**
     * Compares lowercased names, so "A.srt" and "b.srt" order as "a.srt" before "b.srt" regardless
     * of original case.
     */
    private class NameComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareNames((LocalFileData) o1, (LocalFileData) o2);
        }

        public int compareNames(LocalFileData o1, LocalFileData o2) {
            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        }
    }
}
