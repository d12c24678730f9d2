package com.module.videoplayer.listener;

import com.module.videoplayer.data.SubtitleItemData;

/**
 * Subtitle load events: clear, the result of a load, and an item added to a track.
 */
public interface SubtitleListener {
  void onClear();

  void onSelect(int loadResult);

  void onAdd(int trackIndex, SubtitleItemData data);
}
