/*
 * Parses subtitle text built from TIME tags with a begin time, an optional end time and the cue
 * text after the tag, storing cues in a SubtitleData labelled RT. The text is split at each TIME
 * tag, and TIME_PATTERN reads the two times and the text. A tag with an end time makes a cue
 * directly. A tag with only a begin time closes the pending cue at that time and makes its own
 * text the next pending cue.
 */
package com.module.videoplayer.parser;

import com.module.videoplayer.data.SubtitleItemData;
import com.module.videoplayer.log.SubtitleData;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtParser extends SubtitleParser {
  private static final Pattern TIME_PATTERN = Pattern.compile(
      "(?:begin=\"(?:(\\d+):)?(?:(\\d+):)+(?:([\\d.]+))+\")" + "(?:[^a-zA-Z]*)"
          + "(end=\"(?:(\\d+):)?(?:(\\d+):)+(?:([\\d.]+))+\")?" + "(?:[^a-zA-Z]*)" + "/>" + "(.*)",
      Pattern.DOTALL);

  private ArrayList<SubtitleItemData> items;
  private SubtitleData data;

  public RtParser() {
    items = null;
    data = null;
    data = new SubtitleData("RT");
    items = new ArrayList<SubtitleItemData>();
  }

  public SubtitleData getData() {
    data.setDefaultSubtitles(items);
    return data;
  }

  @Override
  public int parse(String path, String encoding) {
    String text = readText(path, encoding);
    if (text == null) return -1;

    String[] sync = text.split("(?i)<TIME ");
    int len = sync.length;

    String subtitle = "";
    int start = 0;
    int end = 0;

    for (int i = 0; i < len; i++) {
      Matcher m = TIME_PATTERN.matcher(sync[i]);

      while (m.find()) {
        SubtitleItemData data = new SubtitleItemData();

        if (m.group(4) != null) {
          start = parseTimestamp(m.group(1), m.group(2), m.group(3));
          end = parseTimestamp(m.group(5), m.group(6), m.group(7));

          subtitle = m.group(8);
          data.setStartTime(start);
          data.setEndTime(end);
          data.setText(subtitle);

          items.add(data);
        } else {
          end = parseTimestamp(m.group(1), m.group(2), m.group(3));

          data.setStartTime(start);
          data.setEndTime(end);
          data.setText(subtitle);
          items.add(data);

          subtitle = m.group(8);

          // On the last TIME chunk the pending text becomes a final cue running to
          // Integer.MAX_VALUE, since no later begin time can close it.
          if (i == len - 1) {
            data = new SubtitleItemData();
            data.setStartTime(end);
            data.setEndTime(Integer.MAX_VALUE);
            data.setText(subtitle);
            items.add(data);
          }

          start = end;
        }
      }
    }

    return 0;
  }

  /**
   * Missing or unreadable parts count as zero; e.g. begin="1:02.5" leaves the hour group empty,
   * giving 60000 + 2500 = 62500 ms.
   */
  private int parseTimestamp(String h, String m, String s) {
    int hours = 0;
    int minutes = 0;
    double seconds = 0d;

    try {
      hours = Integer.parseInt(h);
    } catch (NumberFormatException e) {
    }

    try {
      minutes = Integer.parseInt(m);
    } catch (NumberFormatException e) {
    }

    try {
      seconds = Double.parseDouble(s);
    } catch (NumberFormatException e) {
    }

    int time = hours * 60 * 60 * 1000;
    time += minutes * 60 * 1000;
    time += (int) (seconds * 1000d);

    return time;
  }
}
