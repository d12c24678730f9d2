/*
 * Callback that hands a ready Surface to its receiver.
 */
package com.module.videoplayer.listener;

import android.view.Surface;

public interface SurfaceListener {
  void onSurfaceReady(Surface surface);
}
