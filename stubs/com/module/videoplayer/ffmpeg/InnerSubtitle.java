// Stands in for the native FFmpeg decoder (not available here): the reader of subtitle streams
// embedded in a video. The stand-in reads only YUV4MPEG2 content, which holds no subtitle streams,
// so loading always reports that no stream was found and nothing is started.
package com.module.videoplayer.ffmpeg;

import android.content.Context;

import com.module.videoplayer.listener.SubtitleListener;

import java.io.FileDescriptor;

public class InnerSubtitle {
    private static InnerSubtitle instance;

    private SubtitleListener listener;

    public static synchronized InnerSubtitle create(Context context) {
        if (instance == null) {
            instance = new InnerSubtitle();
        }
        return instance;
    }

    public int init() {
        return 0;
    }

    public void setListener(SubtitleListener listener) {
        this.listener = listener;
    }

    /** Returns -1: no subtitle stream found. */
    public int loadFromPath(String path) {
        return -1;
    }

    /** Returns -1: no subtitle stream found. */
    public int loadFromDescriptor(FileDescriptor fd, long offset, long length) {
        return -1;
    }

    public void start() {
    }

    public void stop() {
    }

    public void release() {
        listener = null;
    }
}
