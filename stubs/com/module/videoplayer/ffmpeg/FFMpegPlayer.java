// Stands in for the native FFmpeg decoder (not available here): the software player engine. It
// plays only YUV4MPEG2 content (see Y4mFile), which has no audio: the position is a clock run by
// SystemClock.uptimeMillis() times the playback speed, and updateFrame() copies the frame at that
// position into the static planes the renderer draws. Events reach the listener on the main
// thread. Other content fails to load, as an unsupported file does.
package com.module.videoplayer.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.module.videoplayer.listener.PlayerEventListener;
import com.module.videoplayer.view.GLVideoView;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

public class FFMpegPlayer {
    /** Planes of the current frame: Y, then U and V at half width and height (4:2:0). */
    public static ByteBuffer yPlane;
    public static ByteBuffer uPlane;
    public static ByteBuffer vPlane;

    private static FFMpegPlayer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerEventListener listener;
    private GLVideoView display;
    private Y4mFile media;
    private boolean prepared;
    private boolean playing;
    private float speed = 1.0f;
    // The position is startPosition at startTime and, while playing, advances from there.
    private int startPosition;
    private long startTime;
    private int shownFrame = -1;

    private final Runnable completionCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (FFMpegPlayer.this) {
                if (!playing) {
                    return;
                }
                if (getCurrentPosition() < media.getDuration()) {
                    scheduleCompletion();
                    return;
                }
                startPosition = media.getDuration();
                playing = false;
            }
            if (listener != null) {
                listener.onCompletion(FFMpegPlayer.this);
            }
        }
    };

    public static synchronized FFMpegPlayer getInstance() {
        if (instance == null) {
            instance = new FFMpegPlayer();
        }
        return instance;
    }

    public void setListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    /** Nothing to set up in the stand-in. */
    public void initialize(int type, long option) {
    }

    /** Returns 0, or -1 when the file can't be read. */
    public synchronized int setDataSource(String path) {
        reset();
        media = Y4mFile.open(path);
        return media != null ? 0 : -1;
    }

    /** Returns 0, or -1 when the descriptor can't be read. */
    public synchronized int setDataSource(FileDescriptor fd, long offset, long length) {
        reset();
        media = Y4mFile.open(fd, offset, length);
        return media != null ? 0 : -1;
    }

    /** Decodes the first frame; then reports prepared and decoded. Returns -1 without a source. */
    public int prepare(int audioIndex) {
        synchronized (this) {
            if (media == null) {
                return -1;
            }
            yPlane = ByteBuffer.allocateDirect(media.lumaSize);
            uPlane = ByteBuffer.allocateDirect(media.chromaSize);
            vPlane = ByteBuffer.allocateDirect(media.chromaSize);
            prepared = true;
            updateFrame();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPrepared(FFMpegPlayer.this);
                }
                if (listener != null) {
                    listener.onDecoded(FFMpegPlayer.this);
                }
            }
        });
        return 0;
    }

    public synchronized void play() {
        if (!prepared || playing) {
            return;
        }
        startTime = SystemClock.uptimeMillis();
        playing = true;
        scheduleCompletion();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlaying(FFMpegPlayer.this);
                }
            }
        });
    }

    public synchronized void pause(int type) {
        if (playing) {
            startPosition = getCurrentPosition();
            playing = false;
            handler.removeCallbacks(completionCheck);
        }
    }

    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized boolean isReady() {
        return prepared;
    }

    /** Moves to position (ms, within the duration) and reports the seek complete. */
    public void seekTo(int position, boolean accurate) {
        synchronized (this) {
            if (!prepared) {
                return;
            }
            startPosition = Math.max(0, Math.min(media.getDuration(), position));
            startTime = SystemClock.uptimeMillis();
            scheduleCompletion();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSeekComplete(FFMpegPlayer.this);
                }
            }
        });
    }

    public synchronized int getCurrentPosition() {
        if (!playing) {
            return startPosition;
        }
        long position = startPosition + (long) ((SystemClock.uptimeMillis() - startTime) * speed);
        return (int) Math.min(media.getDuration(), position);
    }

    public synchronized int getDuration() {
        return media != null ? media.getDuration() : 0;
    }

    public synchronized int getWidth() {
        return media != null ? media.width : 0;
    }

    public synchronized int getHeight() {
        return media != null ? media.height : 0;
    }

    public synchronized int getFrameWidth() {
        return getWidth();
    }

    public synchronized int getFrameHeight() {
        return getHeight();
    }

    /** Frames per second, 0 without a source. */
    public synchronized double getFrameRate() {
        return media != null ? media.getFrameRate() : 0;
    }

    public String getRotation() {
        return "0";
    }

    /** No audio stream. */
    public int getAudioIndex() {
        return -1;
    }

    /** No audio stream, so nothing to switch. */
    public void switchAudio(int audioIndex, int position) {
    }

    /** Speeds of 0 or less are ignored. */
    public synchronized void setPlaybackSpeed(float speed) {
        if (speed <= 0) {
            return;
        }
        startPosition = getCurrentPosition();
        startTime = SystemClock.uptimeMillis();
        this.speed = speed;
        scheduleCompletion();
    }

    /** 0 while playing, 1 otherwise. */
    public synchronized int getState() {
        return playing ? 0 : 1;
    }

    public void setDisplay(GLVideoView view) {
        display = view;
    }

    /** Copies the frame at the current position into yPlane, uPlane and vPlane. */
    public synchronized void updateFrame() {
        if (!prepared) {
            return;
        }
        int frame = media.frameAt(getCurrentPosition());
        if (frame != shownFrame) {
            media.readFrame(frame, yPlane, uPlane, vPlane);
            shownFrame = frame;
        }
    }

    public synchronized void release() {
        reset();
        listener = null;
        display = null;
    }

    private void reset() {
        handler.removeCallbacksAndMessages(null);
        media = null;
        prepared = false;
        playing = false;
        speed = 1.0f;
        startPosition = 0;
        shownFrame = -1;
    }

    // Posts the end-of-file check for when the position reaches the duration.
    private void scheduleCompletion() {
        handler.removeCallbacks(completionCheck);
        if (playing) {
            handler.postDelayed(completionCheck, (long) Math.ceil((media.getDuration() - getCurrentPosition()) / speed));
        }
    }
}
