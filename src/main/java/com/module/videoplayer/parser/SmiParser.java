/*
 * Parses a SAMI subtitle file into cues for each language class, for a SubtitleData labelled SMI.
 * The text is split at each SYNC tag, and a first scan collects the class names of classed
 * paragraphs as languages. If none are found, class names come from the style block or else a
 * single DEFAULT language, and each SYNC's paragraphs are read with startPattern. Otherwise
 * classPattern reads the classed paragraphs directly. In both branches a new cue for a language
 * ends that language's previous cue at its own start. The language list and the per-language map
 * are static, so every instance shares the last parse.
 */
package com.module.videoplayer.parser;

import com.module.videoplayer.data.SubtitleItemData;
import com.module.videoplayer.log.SubtitleData;
import com.module.videoplayer.log.VideoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmiParser extends SubtitleParser {
  private static final Pattern STYLE_PATTERN = Pattern.compile("<style.*\\/style>",
      Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  /**
   * Matches a p class paragraph either right after start=N> or, through \G, where the previous
   * match ended, so later paragraphs of the same SYNC match without repeating the time. The text
   * runs up to the next p class or the end of input.
   */
  private static final Pattern classPattern =
      Pattern.compile("(?:start=([0-9]*)>\\n*|\\G)<p\\s*class=([a-z]{2,})>(.*?)(?=<p\\s*class|\\z)",
          Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  private static final Pattern startPattern =
      Pattern.compile("start=([0-9]*)>(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  private static final Pattern classNamePattern =
      Pattern.compile("=([a-z]{2,})>(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  private static final Pattern textPattern =
      Pattern.compile(">(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

  private SubtitleData data;

  /**
   * Static, so shared by all instances and kept between parses for the cache check in parse.
   */
  private static HashMap<String, ArrayList<SubtitleItemData>> subtitlesByLanguage;
  private static ArrayList<String> languages;

  private static String lastPath;
  private static String lastEncoding;

  public SmiParser() {
    data = null;

    data = new SubtitleData("SMI");

    if (languages == null) languages = new ArrayList<String>();
    if (subtitlesByLanguage == null) subtitlesByLanguage = new HashMap<String, ArrayList<SubtitleItemData>>();
  }

  public SubtitleData getData() {
    data.setLanguageNames(languages);
    data.setSubtitlesByLanguage(subtitlesByLanguage);
    return data;
  }

  @Override
  public int parse(String path, String encoding) {
    // The same path and encoding as the last parse return 0 at once and reuse the static lists.
    if (lastPath != null) {
      // A different file or encoding gets new map and list objects rather than having the old ones
      // cleared.
      if (lastPath.equals(path) && encoding.equals(lastEncoding)) return 0;
      else {
        lastPath = null;
        subtitlesByLanguage = new HashMap<String, ArrayList<SubtitleItemData>>();
        languages = new ArrayList<String>();
      }
    }

    String text = readText(path, encoding);
    if (text == null) return -1;

    String[] sync = text.split("(?i)<SYNC");

    // The last chunk also carries the closing body and sami tags, which would otherwise end up in
    // the last cue's text.
    sync[sync.length - 1] = sync[sync.length - 1].replaceAll("(?is)<.body>.*<.sami>", "");

    // Starts at 1 because chunk 0 is the header before the first SYNC.
    for (int i = 1; i < sync.length; i++) {
      Matcher m = classPattern.matcher(sync[i]);

      while (m.find()) {
        String lang = m.group(2);
        if (lang != null && !languages.contains(lang)) languages.add(lang);
      }
    }

    try {
      int numLang = 0;
      Matcher m;

      if (languages.size() == 0) {
        Matcher matcher = STYLE_PATTERN.matcher(text);

        if (matcher.find()) {
          // Takes class names from style rules of the form .name ... name: label; lang: xx-YY;,
          // and keeps the class name in group 1 as the language key.
          Pattern pattern =
              Pattern.compile("\\.([a-z]{2,}).*name\\s*:(.*);\\s*lang\\s*:\\s*([a-z]{2,}-[a-z]{2,})\\s*;\\s*.*", Pattern.CASE_INSENSITIVE);
          m = pattern.matcher(matcher.group());

          while (m.find()) {
            String lang = m.group(1);
            if (lang != null && !languages.contains(lang)) languages.add(lang);
          }
        }

        numLang = languages.size();

        if (numLang == 0) {
          numLang = 1;
          languages.add("DEFAULT");
        }

        HashMap<String, Integer> subTime = new HashMap<String, Integer>();
        HashMap<String, ArrayList<SubtitleItemData>> current =
            new HashMap<String, ArrayList<SubtitleItemData>>();

        for (int i = 0; i < numLang; i++)
          current.put(languages.get(i), new ArrayList<SubtitleItemData>());

        int len = sync.length;

        for (int i = 1; i < len; i++) {
          m = startPattern.matcher(sync[i]);

          while (m.find()) {
            String time = m.group(1);
            String[] lines = null;
            boolean plainParagraph = false;

            // The contains checks are case-sensitive, so only these four spellings are recognised,
            // while the splits ignore case. A SYNC with none of them ends the scan of this chunk.
            if (m.group(2).contains("<P CLASS")) {
              lines = m.group(2).split("(?i)<P CLASS");
              plainParagraph = false;
            } else if (m.group(2).contains("<p class")) {
              lines = m.group(2).split("(?i)<p class");
              plainParagraph = false;
            } else if (m.group(2).contains("<P>")) {
              lines = m.group(2).split("(?i)<P");
              plainParagraph = true;
            } else if (m.group(2).contains("<p>")) {
              lines = m.group(2).split("(?i)<p");
              plainParagraph = true;
            } else break;

            if (lines != null && lines.length > 1) {
              int numLine = lines.length;
              for (int j = 1; j < numLine; j++) {
                Matcher mm;

                if (!plainParagraph) mm = classNamePattern.matcher(lines[j]);
                else mm = textPattern.matcher(lines[j]);

                while (mm.find()) {
                  String className = "";
                  String line;

                  // groupCount is the pattern's group count, not the match's. textPattern has one
                  // group, so plain paragraphs always go under DEFAULT, while classNamePattern
                  // gives both the class and the text.
                  if (mm.groupCount() <= 1) {
                    className = "DEFAULT";
                    line = mm.group(1);
                  } else {
                    className = mm.group(1);
                    line = mm.group(2);
                  }

                  subTime.put(className, Integer.parseInt(time));

                  ArrayList<SubtitleItemData> list = current.get(className);

                  // A class not among the languages has no list, and its paragraph is dropped.
                  // Otherwise the previous cue ends at this SYNC's time; e.g. Hello at 1000 then
                  // &nbsp; at 3000 gives Hello from 1000 to 3000 and an open-ended cue from 3000.
                  if (list != null) {
                    int sz = list.size();
                    if (sz > 0) {
                      SubtitleItemData prevCue = list.get(sz - 1);
                      if (prevCue != null) prevCue.setEndTime(subTime.get(className));
                    }

                    SubtitleItemData data =
                        new SubtitleItemData(Integer.parseInt(time), Integer.MAX_VALUE, line);
                    list.add(data);
                  }
                }

                mm.reset();
              }
            } else break;
          }

          m.reset();
        }

        for (int i = 0; i < numLang; i++) {
          ArrayList<SubtitleItemData> cur = current.get(languages.get(i));
          cur = sortSubtitles(cur);
          subtitlesByLanguage.put(languages.get(i), cur);
        }
      } else {
        numLang = languages.size();

        int[] start = new int[numLang];
        int[] subTime = new int[numLang];
        String[] subText = new String[numLang];
        HashMap<String, ArrayList<SubtitleItemData>> current =
            new HashMap<String, ArrayList<SubtitleItemData>>();

        for (int i = 0; i < numLang; i++) {
          current.put(languages.get(i), new ArrayList<SubtitleItemData>());
        }

        int len = sync.length;

        for (int i = 1; i < len; i++) {
          m = classPattern.matcher(sync[i]);
          String lang = "";
          String time = null;

          // Each classed paragraph of a SYNC whose class matches a language closes that language's
          // previous cue and opens a new one at the SYNC's time.
          while (m.find()) {
            // The time is set only by a match that starts at start=N>, and the \G matches after it
            // inherit that time. A paragraph with no known time yet is skipped.
            if (m.group(1) != null) time = m.group(1);
            if (m.group(2) != null) lang = m.group(2);
            else lang = "";

            for (int j = 0; j < numLang; j++) {
              String curLang = languages.get(j);

              if (lang.equalsIgnoreCase(curLang) && time != null) {
                subTime[j] = Integer.parseInt(time);

                if (m.group(3) != null) subText[j] = m.group(3);
                else subText[j] = "";

                ArrayList<SubtitleItemData> list = current.get(curLang);

                int sz = list.size();
                if (sz > 0) {
                  SubtitleItemData prevCue = list.get(sz - 1);
                  if (prevCue != null) prevCue.setEndTime(subTime[j]);
                }

                start[j] = subTime[j];
                SubtitleItemData data =
                    new SubtitleItemData(start[j], Integer.MAX_VALUE, subText[j]);
                list.add(data);
              }
            }
          }

          m.reset();
        }

        for (int i = 0; i < numLang; i++) {
          ArrayList<SubtitleItemData> cur = current.get(languages.get(i));
          cur = sortSubtitles(cur);
          subtitlesByLanguage.put(languages.get(i), cur);
        }
      }
    } catch (Exception e) {
      VideoUtils.logError("[parser] Exception = " + e);
    }

    // These are recorded even after a logged exception, so the same path and encoding return 0
    // next time without reparsing.
    lastPath = path;
    lastEncoding = encoding;

    return 0;
  }
}
