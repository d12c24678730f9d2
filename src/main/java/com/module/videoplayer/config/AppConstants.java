package com.module.videoplayer.config;

import android.Manifest;

/**
 * Constants shared by the scanner, the lists, the player and the file chooser.
 */
public class AppConstants {
    // Lowercase and without the dot, as PathUtils.getExtension returns them
    public static final String[] videoExtensions = {
            "3gp", "3g2", "asf", "avi", "divx", "f4v", "flv", "m2ts", "m4v", "mkv", "mov", "mp4",
            "mpeg", "mpg", "mts", "ogv", "rm", "rmvb", "ts", "vob", "webm", "wmv", "y4m"
    };

    // Tried in this order when a same-name subtitle file is looked for
    public static final String[] subtitleExtensions = {"smi", "srt", "ass", "ssa", "rt"};

    // Url prefixes played as streams: they have no folder to go back to
    public static final String[] streamProtocols = {"http://", "https://", "rtsp://", "rtmp://", "mms://"};

    /**
     * Both permissions are requested together. FolderActivity scans only when every one of them is
     * granted.
     */
    public static final String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // Folder the thumbnail PNGs are written into. It lies in the app's own storage, so it is set
    // (and created) by AppContextHolder at start-up, before any list or task uses it.
    public static String thumbDir = null;
}
