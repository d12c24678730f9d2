/*
 * Asks a GL view to render a frame once every interval milliseconds, but only while the player
 * reports state 0 and the thread is not paused. The flags and the interval are volatile and are
 * set from other threads. A change therefore takes effect within one sleep, and stopping ends the
 * thread after the current sleep.
 */
package com.module.videoplayer.thread;

import com.module.videoplayer.ffmpeg.FFMpegPlayer;
import com.module.videoplayer.log.VideoUtils;
import com.module.videoplayer.view.GLVideoView;

public class GLRenderThread extends Thread {
    protected GLVideoView renderView;
    protected FFMpegPlayer player;
    protected volatile int interval = -1;
    protected volatile boolean stopped = false;
    protected volatile boolean paused = false;

    public GLRenderThread(FFMpegPlayer ffmpeg_player, GLVideoView view, int interval_ms){
        player = ffmpeg_player;
        renderView = view;
        interval = interval_ms;
    }

    public void run(){
        while(!stopped){
            // While paused, the loop keeps sleeping, so resumeRunning() takes effect without
            // starting a new thread.
            if(!paused){
                if(player.getState() == 0)
                    renderView.requestRender();
            }

            try{
                // A negative interval makes sleep throw IllegalArgumentException, and an interrupt
                // throws InterruptedException. Either one ends the loop.
                Thread.sleep(interval);
            }catch (Exception e){
                VideoUtils.logError("[ThreadGLRenderer][Exception] = " + e);

                break;
            }
        }

        VideoUtils.logError("[ThreadGLRenderer] TERMINATED <----");
    }

    public synchronized void stopRunning(){
        stopped = true;
    }

    public synchronized void pause(){
        paused = true;
    }

    public synchronized void resumeRunning(){paused = false;}

    /**
     * The new value is read at the next sleep, so the current wait finishes at the old length.
     */
    public synchronized void setInterval(int interval_ms){
        interval = interval_ms;
    }
}
