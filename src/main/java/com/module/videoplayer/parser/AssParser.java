/*
 * Parses an ASS-format subtitle file into cues held by a SubtitleData labelled ASS. parse reads
 * the file in the given or detected encoding and finds the Events section. It maps the Start, End
 * and Text columns from the line after that section header. It then turns each Dialogue line into
 * a timed cue with its tags removed and its markup escaped. Cues collect in the items list and are
 * sorted by start time, and getData attaches that list to the data object, so getData belongs
 * after parse.
 */
package com.module.videoplayer.parser;

import android.text.TextUtils;

import com.module.videoplayer.data.SubtitleItemData;
import com.module.videoplayer.log.SubtitleData;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AssParser extends SubtitleParser {
    private SubtitleData data;
    private ArrayList<SubtitleItemData> items;

    public AssParser() {
        data = null;
        items = null;
        data = new SubtitleData("ASS");
        items = new ArrayList<SubtitleItemData>();
    }

    public SubtitleData getData() {
        data.setDefaultSubtitles(items);
        return data;
    }

    @Override
    public int parse(String path, String encoding) {
        FileInputStream in = null;
        BufferedReader br = null;

        try {
            if (encoding.equals("AUTO")) {
                encoding = detectEncoding(path);
            }
            if (encoding == null) return -1;

            in = new FileInputStream(path);
            br = new BufferedReader(new InputStreamReader(in, encoding));

            boolean foundEvents = false;

            String line = "";

            while ((line = br.readLine()) != null) {
                if (line.equalsIgnoreCase("[Events]")) {
                    foundEvents = true;
                    break;
                }
            }

            if (! foundEvents) return -1;

            if ((line = br.readLine()) == null) return -1;
            // The header is split on comma plus space, so its first field keeps the Format:
            // prefix; e.g. Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV,
            // Effect, Text gives Start 1, End 2, Text 9.
            String[] format = line.split(", ");
            int start = -1;
            int end = -1;
            int text = -1;

            for (int i = 0; i < format.length; i++) {
                if (format[i].equalsIgnoreCase("Start")) {
                    start = i;
                } else if (format[i].equalsIgnoreCase("End")) {
                    end = i;
                } else if (format[i].equalsIgnoreCase("Text")) {
                    text = i;
                }
            }

            if (start == -1) return -1;
            else if (end == -1) return -1;
            else if (text == -1) return -1;

            while ((line = br.readLine()) != null) {
                if (TextUtils.isEmpty(line)) continue;
                // The next section ends the events, and of the event lines only Dialogue ones are
                // cues, so Comment lines are skipped.
                if (line.startsWith("[")) break;
                if (!line.startsWith("Dialogue:")) continue;

                // A plain comma split is enough for the time columns, since Dialogue: stays
                // attached to the first field just as Format: did in the header.
                String[] values = line.split(",");

                String timeStart = values[start];
                String timeEnd = values[end];

                int iTimeStart = (int) parseTimestamp(timeStart);
                int iTimeEnd = (int) parseTimestamp(timeEnd);

                // The text column may itself contain commas, so the text is everything after the
                // text-th comma instead of values[text].
                int index = findNthIndex(line, ',', text);
                String iText = line.substring(index + 1);

                iText = stripAssTags(iText);

                if (iText.length() > 0) {
                    SubtitleItemData data = new SubtitleItemData(iTimeStart, iTimeEnd, iText);
                    items.add(data);
                }
            }

            sortSubtitles(items);

            return 0;

        } catch (FileNotFoundException e) {
            return -1;
        } catch (IOException e) {
            return -1;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns the index of the Nth occurrence of ch, or -1 if there are fewer than N; for N of
     * zero the loop never runs and -1 comes back.
     */
    private int findNthIndex(String str, int ch, int N) {
        int from = 0;
        int index = -1;

        for (int i = 0; i < N; i++) {
            index = str.indexOf(ch, from);

            if (index == -1) {
                return -1;
            }

            from = index + 1;
        }

        return index;
    }

    /**
     * Reads H:MM:SS.cc as a UTC clock time on the epoch day, so the Date's millis are the offset;
     * e.g. 0:01:02.34 becomes 0:01:02.340, which is 62340 ms. Any parse failure gives -1.
     */
    public long parseTimestamp(String time) {
        long millisecond = 0;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The centiseconds are padded to milliseconds
            Date startDate = sdf.parse("1970-01-01 " + time + "0");
            millisecond = startDate.getTime();
        } catch (Exception e) {
            millisecond = -1;
        }

        return millisecond;
    }

    private String stripAssTags(String text) {
        int start = -1;
        int end = -1;

        // Each pass cuts one override block from the first {\ to the next closing brace, so
        // {\i1}Hi{\i0} becomes Hi. An unclosed block ends the loop.
        while (((start = text.indexOf("{\\")) != -1) && ((end = text.indexOf('}', start + 1)) != -1)) {
            text = text.substring(0, start) + text.substring(end + 1);
        }

        // & is escaped first so the &lt; and &gt; produced next are not double-escaped.
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        // ASS line breaks are written as backslash n or backslash N and become HTML breaks.
        text = text.replace("\\n", "<br>").replace("\\N", "<br>");
        text = text.replaceAll("[\\p{javaWhitespace}]{2,}", " ");
        text = text.trim();

        return text;
    }
}
