/*
 * Base for the subtitle parsers: subclasses implement parse and getData, and this class gives them
 * file reading with optional charset detection, sorting of cues by start time, and background
 * loading. loadAsync runs parse on an AsyncTask worker thread. The result code then goes to the
 * SubtitleListener's onSelect on the main thread, after which getData can be read for the cues.
 * The listener has to be set before the task finishes for the result to be delivered.
 */
package com.module.videoplayer.parser;

import android.os.AsyncTask;

import com.module.videoplayer.data.SubtitleItemData;
import com.module.videoplayer.listener.SubtitleListener;
import com.module.videoplayer.log.SubtitleData;

import org.mozilla.universalchardet.UniversalDetector;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public abstract class SubtitleParser {

    private SubtitleListener listener;

    /**
     * There is one task per parser, and an AsyncTask can be executed only once, so loadAsync works
     * once per instance; a second call throws IllegalStateException.
     */
    private AsyncTask<String,Void,Integer> parseTask = new AsyncTask<String,Void,Integer>() {
        private String path;
        private String encoding;

        @Override
        protected Integer doInBackground(String... params) {
            return parseInBackground(params);
        }

        @Override
        protected void onPostExecute(Integer result) {
            notifyResult(result);
        }

        protected Integer parseInBackground(String... params) {
            path = params[0];
            encoding = params[1];
            return parse(path, encoding);
        }

        protected void notifyResult(Integer result) {
            if (listener != null)
                listener.onSelect(result);

            super.onPostExecute(result);
        }
    };

    public abstract int parse(String path, String encoding);
    public abstract SubtitleData getData();

    public void setListener(SubtitleListener listener) {
        this.listener = listener;
    }

    public void loadAsync(String path, String encoding) {
        parseTask.execute(path, encoding);
    }

    /**
     * Sorts the list in place and returns that same list.
     */
    protected ArrayList<SubtitleItemData> sortSubtitles(ArrayList<SubtitleItemData> cues) {
        Collections.sort(cues, new SubtitleComparator());
        return cues;
    }

    /**
     * Returns the whole file as a string, or null when the encoding is unknown or the file cannot
     * be opened or read. AUTO runs detectEncoding first.
     */
    protected String readText(String path, String encoding) {
        FileInputStream in = null;

        try {
            if (encoding.equals("AUTO")) {
                encoding = detectEncoding(path);
            }

            if (encoding == null) return null;

            in = new FileInputStream(path);
            InputStreamReader isr = new InputStreamReader(in, encoding);
            BufferedReader br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            int numRead = 0;
            // The file's byte count sizes the char buffer. The loop ends when read returns 0 or
            // -1, either at end of file or once the buffer is full, since a zero-length read
            // returns 0.
            int size = (int) in.getChannel().size();
            char[] cText = new char[size];
            int offset = 0;

            while (((numRead = br.read(cText, offset, size - offset)) > 0)) {
                if (numRead >= 0) {
                    offset += numRead;
                }
            }

            // Only the chars read are appended; a multi-byte encoding leaves slots unfilled.
            return sb.append(cText, 0, offset).toString();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private class SubtitleComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            return compareByStart((SubtitleItemData)o1, (SubtitleItemData)o2);
        }

        public int compareByStart(SubtitleItemData first, SubtitleItemData second) {
            // Cues with equal start times compare equal, so the sort keeps their file order.
            return Integer.compare(first.getStartTime(), second.getStartTime());
        }
    }

    /**
     * Feeds the file to the universalchardet detector in 4096-byte blocks until end of file or
     * until the detector is done, then returns the charset name it reports.
     */
    protected String detectEncoding(String path) {
        FileInputStream in = null;
        String encoding = "";

        UniversalDetector detector = new UniversalDetector(null);

        try {
            in = new FileInputStream(path);

            byte[] buf = new byte[4096];
            int nread;
            while ((nread = in.read(buf)) > 0 && !detector.isDone()) {
                detector.handleData(buf, 0, nread);
            }

            // The data is ended first, since many files are decided only at their end. Falls back
            // to KSC5601 when the detector could not decide.
            detector.dataEnd();
            encoding = detector.getDetectedCharset();
            if (encoding == null) encoding = "KSC5601";
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }

            detector.dataEnd();
            detector.reset();
        }

        return encoding;
    }
}
