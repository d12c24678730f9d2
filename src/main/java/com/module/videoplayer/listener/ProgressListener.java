/*
 * Receives a playback progress time as a single int value.
 */
package com.module.videoplayer.listener;

public interface ProgressListener {
  void onProgress(int time);
}
