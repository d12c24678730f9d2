/*
 * Walks each given root folder depth first and adds every file that passes the media filter to the
 * database with the scan's tag. Sub-folders go onto a list that is used as a stack, so the most
 * recently found folder is scanned next. stopScan() ends every remaining folder loop, but onDone()
 * is still called afterwards.
 */
package com.module.videoplayer.thread;

import android.content.Context;

import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.listener.TaskListener;
import com.module.videoplayer.log.FileScanFilter;
import com.module.videoplayer.log.VideoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MediaScanThread extends Thread{
    private ArrayList<String> folders = null;
    private HashMap<String, String> filters = null;
    private MediaDatabase database = null;
    private Context context = null;
    private int newTag = -1;
    private volatile boolean stopped = false;
    private boolean done = false;
    private TaskListener callback = null;

    public MediaScanThread(Context ctx, TaskListener cb, ArrayList<String> paths, HashMap<String, String> inputFilters, int new_tag){
        context = ctx;
        callback = cb;
        folders = paths;
        filters = inputFilters;
        newTag = new_tag;
        database = MediaDatabase.getInstance();
    }

    public void run(){
        ArrayList<File> sub_folders = new ArrayList<File>();
        String path = "";
        // Each root is scanned in full before the next one starts. The stack is always empty when
        // one root ends, so no folders carry over.
        int max = folders.size();

        for(int i = 0;i < max;i++) {
            path = folders.get(i);

            // Once stopped, each remaining root exits here at once without being read, and the
            // method goes on to the callback.
            while (!stopped) {
                File f = new File(path);
                VideoUtils.logInfo("[ThreadMediaScan] FOLDER = "+path);

                // Filter type 0 lists the media files of the folder
                File[] files = f.listFiles(new FileScanFilter(context, filters, 0));

                if (files != null) {
                    for (File file : files) {
                        MediaFileData media = new MediaFileData();
                        media.setName(file.getName());
                        media.setFilePath(file.getAbsolutePath());
                        media.setFolderPath(file.getParent());
                        media.setFileSize(file.length());
                        // -1 stands as a one-element list meaning no audio track has been chosen
                        // yet. MediaInfoTask fills in the real indexes later.
                        media.setAudioIndexes(new int[]{-1});
                        media.setNewTag(newTag);
                        // Played position -1 is not written, so a rescan keeps the saved one.
                        media.setPlayedPosition(-1);
                        database.addMediaFile(media);
                    }
                }

                // Filter type 1 lists the sub folders
                files = f.listFiles(new FileScanFilter(context, null, 1));

                if (files != null && files.length > 0) {
                    for (File file : files) {
                        sub_folders.add(file);
                    }
                }

                if (sub_folders.isEmpty())
                    break;

                // Taking from the end makes the walk depth first. For example, /a with children b
                // and c scans /a/c and all of its descendants before /a/b.
                f = sub_folders.remove(sub_folders.size() - 1);
                path = f.getAbsolutePath();
            }
        }

        // Called on a normal finish and after stopScan(), so the listener cannot tell the two
        // apart.
        if(callback != null){
            callback.onDone();
        }
    }

    public synchronized void stopScan(){
        stopped = true;
    }
}
