/*
 * Callbacks through which an FFMpegPlayer reports being prepared, decoded, playing, done seeking
 * and completed.
 */
package com.module.videoplayer.listener;

import com.module.videoplayer.ffmpeg.FFMpegPlayer;

public interface PlayerEventListener {
  void onPrepared(FFMpegPlayer mp);

  void onDecoded(FFMpegPlayer mp);

  void onPlaying(FFMpegPlayer mp);

  void onSeekComplete(FFMpegPlayer mp);

  void onCompletion(FFMpegPlayer mp);
}
