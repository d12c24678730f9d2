/*
 * Fills the app's media database with video files in one of two ways: by walking storage folders
 * on a background thread, or by reading the system MediaStore video table on the calling thread.
 * Both ways share the video-extension set built in the constructor and tag new entries with the
 * caller's newTag. scan hands paths and extensions to a MediaScanThread and returns at once.
 * scanMediaStore first stops the thread that scan last started, then inserts rows the database
 * doesn't yet hold and reports completion to the listener.
 */
package com.module.videoplayer.log;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.module.videoplayer.config.AppConstants;
import com.module.videoplayer.config.SettingsPrefs;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.data.StorageData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.listener.TaskListener;
import com.module.videoplayer.thread.MediaScanThread;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaStoreScanner {
    ///////////////////////////////////////////////////////////
    // VARIABLES
    ///////////////////////////////////////////////////////////
    private Context context = null;
    private MediaDatabase mediaDatabase = null;
    private ArrayList<String> scanPaths = new ArrayList<String>();
    private ArrayList<StorageData> storageList = null;
    /**
     * Each video extension maps to itself, so a non-null get means the extension belongs to a
     * video type.
     */
    private HashMap<String, String> extensionMap = new HashMap<String, String>();
    private MediaScanThread scanTask = null;

    ///////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ///////////////////////////////////////////////////////////
    public MediaStoreScanner(Context ctx) {
        context = ctx;

        int size = AppConstants.videoExtensions.length;
        for (int i = 0; i < size; i++) {
            extensionMap.put(AppConstants.videoExtensions[i], AppConstants.videoExtensions[i]);
        }

        mediaDatabase = MediaDatabase.getInstance();
    }

    ///////////////////////////////////////////////////////////
    // FUNCTIONS
    ///////////////////////////////////////////////////////////
    public void scan(TaskListener listener, String path, int newTag) {
        scanPaths.clear();

        // A null or empty path means every storage root from VideoUtils.getStorages() is scanned;
        // otherwise only the given folder is.
        if (path == null || path.length() == 0) {
            storageList = VideoUtils.getStorages();
            int size = storageList.size();
            StorageData item = null;

            for (int i = 0; i < size; i++) {
                item = storageList.get(i);
                scanPaths.add(item.getPath());
            }
        } else {
            scanPaths.add(path);
        }

        // The thread receives this object's scanPaths list, which is cleared and refilled on the
        // next call to scan. Only the latest thread is kept in scanTask, and that is the one
        // scanMediaStore stops.
        scanTask = new MediaScanThread(context, listener, scanPaths, extensionMap, newTag);
        scanTask.start();
    }

    /////////////////////////////////////////////////////
    // MEDIA STORE
    /////////////////////////////////////////////////////
    public void scanMediaStore(TaskListener listener, int newTag) {
        if (scanTask != null) {
            scanTask.stopScan();
            scanTask = null;
        }

        String[] projection = { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.Video.VideoColumns.SIZE,
                MediaStore.Video.VideoColumns.DURATION };
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // No selection or sort order is given, so every row of the external video table is read.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            try {
                int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA);
                int durationIdx = cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION);
                String path = null;
                File file = null;

                while (cursor.moveToNext()) {
                    path = cursor.getString(dataIdx);
                    if (path == null || path.length() == 0) {
                        continue;
                    }

                    file = new File(path);

                    // A row is skipped when it has no path, or when the file counts as hidden
                    // while hidden files are off. It is also skipped when the database already
                    // reports the file as present.
                    if (!SettingsPrefs.getShowHiddenFiles(context) && VideoUtils.isHiddenFile(file)) {
                        continue;
                    } else {
                        if (!mediaDatabase.isExistMediaFile(file)) {
                            MediaFileData mInfo = new MediaFileData();
                            mInfo.setName(file.getName());
                            mInfo.setFilePath(file.getAbsolutePath());
                            mInfo.setFolderPath(file.getParent());
                            // Size comes from the file on disk rather than the SIZE column, while
                            // duration comes from the DURATION column. Played position is set to
                            // -1, and the caller's newTag is stored.
                            mInfo.setFileSize(file.length());
                            mInfo.setDuration(cursor.getLong(durationIdx));
                            mInfo.setPlayedPosition(-1);
                            mInfo.setNewTag(newTag);

                            VideoUtils.logInfo(mInfo.toString());

                            mediaDatabase.addMediaFile(mInfo);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // onDone runs on the calling thread, and it runs even when the query returned no cursor.
        if (listener != null) {
            listener.onDone();
        }
    }
}
