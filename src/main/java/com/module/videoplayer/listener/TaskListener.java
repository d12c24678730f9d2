/*
 * Callback with no arguments, signalling that some task has finished.
 */
package com.module.videoplayer.listener;

public interface TaskListener {
  void onDone();
}
