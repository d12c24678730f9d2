/*
 * Sends one fixed empty message to a handler once every interval milliseconds until stopped, which
 * drives periodic updates while playing. Pausing skips the sends but keeps the loop sleeping.
 * Stopping takes effect after the current sleep, and an interrupt or a negative interval ends the
 * loop at once.
 */
package com.module.videoplayer.thread;

import android.os.Handler;

import com.module.videoplayer.log.VideoUtils;

public class PlayingHandlerThread extends Thread {
    protected Handler handler = null;
    protected int interval = -1;
    protected int message = -1;
    protected volatile boolean stopped = false;
    protected volatile boolean paused = false;

    public PlayingHandlerThread(Handler hdler, int interval_ms, int msg){
        handler = hdler;
        interval = interval_ms;
        message = msg;
    }

    public void run(){
        while(!stopped){
            if(!paused){
                // sendEmptyMessage queues the message onto the handler's own thread, so the
                // receiver never runs on this thread.
                handler.sendEmptyMessage(message);
            }

            try{
                Thread.sleep(interval);
            }catch (Exception e){
                VideoUtils.logError("[ThreadPlayingHandler][Exception] = " + e);
                break;
            }
        }
    }

    /**
     * The thread does not end immediately: it finishes its current sleep first. A thread that has
     * ended cannot be started again, so a new timer needs a new instance.
     */
    public synchronized void stopTimer(){
        stopped = true;
    }

    /**
     * Only the sends stop, while the loop keeps running, so resumeTimer() restarts them within one
     * interval.
     */
    public synchronized void pauseTimer(){
        paused = true;
    }

    public synchronized void resumeTimer(){
        paused = false;
    }
}
