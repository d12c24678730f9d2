package com.module.videoplayer.listener;

import com.module.videoplayer.data.SubtitleItemData;

/**
 * Subtitle load events: clear, select by position, and add an item at a position.
 */
public interface SubtitleListener {
  void onClear();

  void onSelect(int pos);

  void onAdd(int pos, SubtitleItemData data);
}
