/*
 * Checks the file chooser activity against a small tree in the app's files directory: two folders
 * whose names differ in case, five files with different extensions, and one subtitle file nested
 * in a folder. Each test opens the activity with a start directory and an optional mode extra. It
 * reads the row names by asking the list's adapter for each row view, then clicks rows, the up
 * arrow or the buttons. Afterwards it checks the directory label, the row order and the result
 * intent. The asserts expect folders first, then files, with each group ordered regardless of
 * case. Mode 102 keeps subtitle files, mode 100 keeps folders only, and no mode keeps video files.
 */
package com.module.videoplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.krjesh.mxvideoplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the file chooser lists, navigates and returns a path; its ordering and mode filters. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserActivityTest {

    /**
     * Safe to call again: mkdirs and createNewFile only return false when the entry already
     * exists.
     */
    private File tree() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chooser");
        new File(root, "zeta").mkdirs();
        new File(root, "Alpha").mkdirs();
        for (String name : new String[]{"b.srt", "A.smi", "notes.txt", "clip.y4m", "Movie.mkv"}) {
            new File(root, name).createNewFile();
        }
        new File(root, "zeta/inner.srt").createNewFile();
        return root;
    }

    /**
     * A null mode leaves the extra out entirely, which is the case the video-chooser check depends
     * on.
     */
    private Activity open(File dir, Integer mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChooserActivity.class)
                .putExtra("KEY_INTENT_DIR_START", dir.getAbsolutePath());
        if (mode != null) {
            intent.putExtra("KEY_INTENT_CURRENT_ACTION", mode.intValue());
        }
        return Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
    }

    /** What the list shows: the name on each row. */
    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.popupsubtitleopen_lv_folder);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row for each position, so names
            // can be read without laying out the list.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.filechooser_tv_name)).getText().toString());
        }
        return names;
    }

    private static void clickRow(Activity activity, String name) {
        ListView list = activity.findViewById(R.id.popupsubtitleopen_lv_folder);
        // The position comes from the names the rows show. performItemClick with a null view hands
        // the listener that position and an id equal to it.
        int position = rows(activity).indexOf(name);
        assertTrue(name + " listed", position >= 0);
        list.performItemClick(null, position, position);
    }

    private static String dirLabel(Activity activity) {
        return ((TextView) activity.findViewById(R.id.popupsubtitleopen_tv_dir)).getText().toString();
    }

    @Test
    public void subtitleChooserNavigatesAndReturnsPickedPath() throws Exception {
        File root = tree();
        Activity activity = open(root, 102);
        // The label shows the absolute directory with a trailing slash.
        assertEquals(root.getAbsolutePath() + "/", dirLabel(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popupsubtitleopen_rl_buttons).getVisibility());

        clickRow(activity, "zeta");
        assertEquals(Arrays.asList("inner.srt"), rows(activity));
        assertEquals(root.getAbsolutePath() + "/zeta/", dirLabel(activity));

        // Up moves to the parent folder and lists it again.
        activity.findViewById(R.id.popupsubtitleopen_iv_up).performClick();
        assertEquals(root.getAbsolutePath() + "/", dirLabel(activity));
        // Back at the start directory, folders come first, and "Alpha" comes before "zeta" despite
        // its capital. After them come only the two subtitle files; notes.txt, clip.y4m and
        // Movie.mkv are left out in mode 102.
        assertEquals(Arrays.asList("Alpha", "zeta", "A.smi", "b.srt"), rows(activity));

        // Picking a file finishes the chooser with RESULT_OK and the file's absolute path under
        // KEY_INTENT_FILE_VALUE.
        clickRow(activity, "b.srt");
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(new File(root, "b.srt").getAbsolutePath(),
                shadow.getResultIntent().getStringExtra("KEY_INTENT_FILE_VALUE"));

        // OK in the subtitle chooser returns "" (back to the default subtitle).
        Activity again = open(root, 102);
        again.findViewById(R.id.popupsubtitleopen_tv_ok).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals("", shadowOf(again).getResultIntent().getStringExtra("KEY_INTENT_FILE_VALUE"));
    }

    @Test
    public void foldersFirstThenNamesFilteredByMode() throws Exception {
        File root = tree();
        // Mode 100 lists folders only and none of the files.
        assertEquals(Arrays.asList("Alpha", "zeta"), rows(open(root, 100)));

        // No mode given: the video chooser, with its reset button instead of the OK row.
        Activity videos = open(root, null);
        assertEquals(Arrays.asList("Alpha", "zeta", "clip.y4m", "Movie.mkv"), rows(videos));
        assertEquals(View.GONE, videos.findViewById(R.id.popupsubtitleopen_rl_buttons).getVisibility());
        // Reset answers with RESULT_OK and an empty path, the same result OK gives in the subtitle
        // chooser.
        videos.findViewById(R.id.popupsubtitleopen_tv_reset).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(videos).getResultCode());
        assertEquals("", shadowOf(videos).getResultIntent().getStringExtra("KEY_INTENT_FILE_VALUE"));
    }

    @Test
    public void upWalksToTheRootAndMissingStartFallsBackToStorage() throws Exception {
        // A start directory that does not exist falls back to the external storage directory.
        Activity activity = open(new File("/no/such/dir"), 100);
        String start = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(start + "/", dirLabel(activity));

        View up = activity.findViewById(R.id.popupsubtitleopen_iv_up);
        // Splitting on "/" gives a leading empty piece, so a path with n segments yields n+1
        // parts, and n clicks reach "/". For example, "/a/b" splits into "", "a" and "b": depth 3,
        // so two clicks.
        int depth = start.split("/").length;
        for (int i = 1; i < depth; i++) {
            up.performClick();
        }
        assertEquals("/", dirLabel(activity));
        assertTrue(rows(activity).size() > 0);
        // At the file system root no row shows an empty name.
        assertFalse(rows(activity).contains(""));
        // One more click at the root changes nothing: the arrow is disabled and the label stays
        // "/".
        up.performClick();
        assertFalse(up.isEnabled());
        assertEquals("/", dirLabel(activity));
    }
}
