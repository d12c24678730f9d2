package com.module.videoplayer.log;

import android.app.Application;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.text.TextUtils;

import com.module.videoplayer.config.AppConstants;
import com.module.videoplayer.data.SupportedCodecData;
import com.module.videoplayer.database.MediaDatabase;

import java.io.File;

/**
 * The Application class: keeps the application context for classes that have none, creates the
 * thumbnail folder and fills the codec table the player picks its engine from.
 */
public class AppContextHolder extends Application {
    /**
     * This is null until Application.onCreate has run.
     */
    private static Context context = null;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // App-private storage needs no permission, so the folder exists before any thumbnail task
        File thumbFolder = new File(getFilesDir(), "thumbnails");
        // exists is checked first because mkdirs returns false for a folder that is already there.
        // A failure is only logged, and thumbDir is set anyway.
        if (!thumbFolder.exists() && !thumbFolder.mkdirs()) {
            VideoUtils.logError("[AppContextHolder] cannot create " + thumbFolder.getAbsolutePath());
        }
        AppConstants.thumbDir = thumbFolder.getAbsolutePath();

        loadCodecInfo();
    }

    // One row per decoder: its name and its supported types joined by commas, which
    // MediaDatabase.isCodecSupported matches with LIKE. Filled once, when the table is empty.
    private void loadCodecInfo() {
        MediaDatabase database = MediaDatabase.getInstance();
        // Once the table holds rows, decoders added to the system later are not picked up.
        if (database.hasCodecInfo()) {
            return;
        }
        try {
            MediaCodecInfo[] codecs = new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos();
            for (MediaCodecInfo codec : codecs) {
                // Encoders are left out. Only decoders matter for playback.
                if (codec.isEncoder()) {
                    continue;
                }
                SupportedCodecData data = new SupportedCodecData();
                data.setCodecName(codec.getName());
                data.setMimeType(TextUtils.join(",", codec.getSupportedTypes()));
                VideoUtils.logInfo("[AppContextHolder] CODEC = " + data.getCodecName() + ", TYPES = " + data.getMimeType());
                database.addCodecInfo(data);
            }
        } catch (Exception e) {
            VideoUtils.logError("[AppContextHolder][loadCodecInfo] Exception = " + e);
        }
    }
}
