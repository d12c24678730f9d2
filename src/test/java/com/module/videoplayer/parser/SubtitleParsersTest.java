/*
 * Checks the SRT, ASS, SMI and RT parsers on small files written into a temporary folder, then the
 * player-side SubtitleParser that picks a parser for a file and answers which cue covers a given
 * time. Each parser test calls parse(path, charset), checks its return code and reads cues from
 * getData(), with all times in milliseconds. The load helper drives loading through a
 * SubtitleListener whose callbacks arrive on the main looper, which Robolectric only advances when
 * the test idles it, so it polls and idles until a track is selected.
 */
package com.module.videoplayer.parser;

import android.os.Looper;

import com.module.videoplayer.data.SubtitleItemData;
import com.module.videoplayer.listener.SubtitleListener;
import com.module.videoplayer.log.SubtitleData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The four subtitle formats, the parser choice and the cue lookup at a time. */
@RunWith(RobolectricTestRunner.class)
public class SubtitleParsersTest {
    /**
     * A fresh folder per test, so file names can repeat across tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String write(String name, String text) throws Exception {
        return write(name, text, "UTF-8");
    }

    /**
     * Encodes text in the given charset so files other than UTF-8 can be written, and returns the
     * path parse expects.
     */
    private String write(String name, String text, String charset) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes(charset));
        return f.getPath();
    }

    /**
     * Compares start, end and exact text of one cue in a single call.
     */
    private static void cue(SubtitleItemData item, int start, int end, String text) {
        assertEquals(start, item.getStartTime());
        assertEquals(end, item.getEndTime());
        assertEquals(text, item.getText());
    }

    @Test
    public void srtReadsTimingAndJoinsLinesInTimeOrder() throws Exception {
        // Cues are written out of time order; the 5 s cue must come first after parsing.
        String path = write("a.srt", "1\n00:00:05,000 --> 00:00:06,500\nlater\n\n"
                + "2\n01:02:03,456 --> 01:02:05,000\nfirst line\nsecond line\n\n");
        SrtParser parser = new SrtParser();
        assertEquals(0, parser.parse(path, "UTF-8"));
        List<SubtitleItemData> items = parser.getData().getSubtitles();
        assertEquals(2, items.size());
        cue(items.get(0), 5000, 6500, "later");
        // 01:02:03,456 is 3600000 + 120000 + 3000 + 456 = 3723456 ms, and the two text lines are
        // joined with <BR>.
        cue(items.get(1), 3723456, 3725000, "first line<BR>second line");

        // The last cue counts without a blank line after it.
        SrtParser open = new SrtParser();
        open.parse(write("b.srt", "1\n00:00:01,000 --> 00:00:03,000\nfirst\n\n2\n00:00:04,000 --> 00:00:09,000\nlast cue\n"), "UTF-8");
        cue(open.getData().getSubtitles().get(1), 4000, 9000, "last cue");

        // Cues that start together keep their file order.
        SrtParser together = new SrtParser();
        together.parse(write("t.srt", "1\n00:00:01,000 --> 00:00:03,000\ntop\n\n2\n00:00:01,000 --> 00:00:02,000\nbottom\n\n"), "UTF-8");
        assertEquals("top", together.getData().getSubtitles().get(0).getText());

        // Return codes: 0 on success, -1 for an unknown charset name, -2 for a missing file.
        assertEquals(-1, new SrtParser().parse(path, "NO-SUCH-CHARSET"));
        assertEquals(-2, new SrtParser().parse(path + ".missing", "UTF-8"));
    }

    @Test
    public void autoEncodingTakesWhatTheDetectorDecidesAtTheEndOfTheData() throws Exception {
        // AUTO leaves the charset to detection; a UTF-8 file with accents and a windows-1251
        // Cyrillic file must both decode to their original text.
        SrtParser utf8 = new SrtParser();
        utf8.parse(write("u.srt", "1\n00:00:01,000 --> 00:00:03,000\nGrüße, café\n\n"), "AUTO");
        assertEquals("Grüße, café", utf8.getData().getSubtitles().get(0).getText());
        SrtParser cyrillic = new SrtParser();
        cyrillic.parse(write("c.srt", "1\n00:00:01,000 --> 00:00:03,000\nПривет, мир\n\n", "windows-1251"), "AUTO");
        assertEquals("Привет, мир", cyrillic.getData().getSubtitles().get(0).getText());
    }

    @Test
    public void assTakesFormatColumnsStripsTagsAndKeepsCommas() throws Exception {
        // Only Dialogue lines under [Events] count, split by the Format columns; the Comment line
        // and the 9 s line whose text is only a tag give no cue, leaving two.
        String path = write("a.ass", "[Script Info]\nTitle: t\n\n[Events]\n"
                + "Format: Layer, Start, End, Style, Text\n"
                + "Dialogue: 0,0:00:03.00,0:00:04.00,Default,{\\b1}Bold{\\b0}, and\\Nnext <i>\n"
                + "Dialogue: 0,0:01:02.50,0:01:03.00,Default,one\n"
                + "Comment: 0,0:00:05.00,0:00:06.00,Default,a note\n"
                + "Dialogue: 0,0:00:09.00,0:00:10.00,Default,{\\pos(1,2)}\n"
                + "\n[Fonts]\nfontname: a.ttf\n");
        AssParser parser = new AssParser();
        assertEquals(0, parser.parse(path, "AUTO"));
        List<SubtitleItemData> items = parser.getData().getSubtitles();
        assertEquals(2, items.size());
        // Brace tags are removed, \N becomes <br>, angle brackets are escaped, and the comma stays
        // because Text is the last column.
        cue(items.get(0), 3000, 4000, "Bold, and<br>next &lt;i&gt;");
        // 0:01:02.50 is 62 s and 50 hundredths, 62500 ms.
        cue(items.get(1), 62500, 63000, "one");

        // -1 when there is no [Events] section or when Format lacks an End column.
        assertEquals(-1, new AssParser().parse(write("b.ass", "[Script Info]\nno events\n"), "UTF-8"));
        assertEquals(-1, new AssParser().parse(write("c.ass", "[Events]\nFormat: Layer, Start, Style\n"), "UTF-8"));
    }

    @Test
    public void smiSplitsLanguagesByClassAndFallsBackToDefault() throws Exception {
        String two = write("two.smi", "<SAMI>\n<BODY>\n"
                + "<SYNC Start=1000>\n<P Class=KRCC>annyeong\n"
                + "<SYNC Start=1000>\n<P Class=ENCC>hello\n"
                + "<SYNC Start=3000>\n<P Class=KRCC>jal ga\n"
                + "<SYNC Start=3000>\n<P Class=ENCC>bye\n"
                + "</BODY>\n</SAMI>\n");
        SmiParser smi = new SmiParser();
        assertEquals(0, smi.parse(two, "UTF-8"));
        SubtitleData data = smi.getData();
        // Languages are named by P class in order of first appearance, so KRCC is index 0.
        assertEquals(2, data.getLanguageCount());
        assertEquals("KRCC", data.getLanguageName(0));
        List<SubtitleItemData> english = data.getSubtitlesFor("ENCC");
        assertEquals(2, english.size());
        // A cue ends where the next cue of its own language starts, and its text keeps the
        // trailing newline.
        cue(english.get(0), 1000, 3000, "hello\n");
        // The last cue of a language has no next start and stays open until Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, english.get(1).getEndTime());

        // Both languages in one SYNC.
        SmiParser both = new SmiParser();
        // Two P elements in one SYNC still go to separate languages with the same start.
        both.parse(write("both.smi", "<SAMI>\n<BODY>\n<SYNC Start=1000><P Class=KRCC>annyeong\n<P Class=ENCC>hello\n"
                + "<SYNC Start=3000><P Class=KRCC>jal ga\n<P Class=ENCC>bye\n</BODY>\n</SAMI>\n"), "UTF-8");
        data = both.getData();
        assertEquals(2, data.getLanguageCount());
        cue(data.getSubtitlesFor("KRCC").get(0), 1000, 3000, "annyeong\n");
        cue(data.getSubtitlesFor("ENCC").get(0), 1000, 3000, "hello\n");

        // Without a Class attribute all cues go to one language named DEFAULT.
        String plain = write("plain.smi", "<SAMI>\n<BODY>\n<SYNC Start=500><P>one\n<SYNC Start=900><P>two\n</BODY></SAMI>\n");
        SmiParser parser = new SmiParser();
        assertEquals(0, parser.parse(plain, "UTF-8"));
        data = parser.getData();
        assertEquals(1, data.getLanguageCount());
        assertEquals("DEFAULT", data.getLanguageName(0));
        cue(data.getSubtitles().get(0), 500, 900, "one\n");

        // The same file is read anew in another encoding.
        String cyrillic = write("c.smi", "<SAMI>\n<BODY>\n<SYNC Start=500><P>Привет\n</BODY></SAMI>\n", "windows-1251");
        // Parsing once in the wrong charset must not keep a new parser from reading the same file
        // in windows-1251.
        new SmiParser().parse(cyrillic, "UTF-8");
        SmiParser again = new SmiParser();
        assertEquals(0, again.parse(cyrillic, "windows-1251"));
        assertEquals("Привет", again.getData().getSubtitles().get(0).getText().trim());
    }

    @Test
    public void rtWithEndIsWholeWithoutEndIsClosedByTheNextBegin() throws Exception {
        RtParser withEnd = new RtParser();
        // 0:01.5 reads as minutes and seconds, 1500 ms.
        assertEquals(0, withEnd.parse(write("a.rt", "<WINDOW>\n<TIME begin=\"0:01.5\" end=\"0:03\"/>first\n<CLEAR/>"), "UTF-8"));
        assertEquals(1500, withEnd.getData().getSubtitles().get(0).getStartTime());
        assertEquals(3000, withEnd.getData().getSubtitles().get(0).getEndTime());

        RtParser open = new RtParser();
        // Without end attributes each cue is closed by the next begin; three items result, the
        // first of which is not checked, and the last stays open.
        assertEquals(0, open.parse(write("b.rt", "<TIME begin=\"0:01\"/>one <TIME begin=\"0:04\"/>two"), "UTF-8"));
        List<SubtitleItemData> items = open.getData().getSubtitles();
        assertEquals(3, items.size());
        cue(items.get(1), 1000, 4000, "one ");
        cue(items.get(2), 4000, Integer.MAX_VALUE, "two");

        // A missing RT file gives -1, where SrtParser gives -2.
        assertEquals(-1, new RtParser().parse(tmp.getRoot() + "/missing.rt", "UTF-8"));
    }

    /** Loads through the player's SubtitleParser, as PlayerActivity does, and waits for onSelect. */
    private com.module.videoplayer.log.SubtitleParser load(String path) throws Exception {
        // MIN_VALUE marks that onSelect has not run yet.
        final int[] selected = {Integer.MIN_VALUE};
        // A one-element array lets the listener reach the parser while it is still being built.
        final com.module.videoplayer.log.SubtitleParser[] holder = new com.module.videoplayer.log.SubtitleParser[1];
        holder[0] = new com.module.videoplayer.log.SubtitleParser(RuntimeEnvironment.getApplication(), new SubtitleListener() {
            public void onClear() {}
            public void onSelect(int pos) {
                selected[0] = pos;
                // parseTracks fills the cue lists that getSubtitles reads later.
                if (pos >= 0) holder[0].parseTracks();
            }
            public void onAdd(int pos, SubtitleItemData data) {}
        });
        holder[0].loadSubtitle(path);
        // Up to 200 rounds of a 10 ms sleep and a main-looper idle, about 2 s, until onSelect
        // arrives.
        for (int i = 0; i < 200 && selected[0] == Integer.MIN_VALUE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, selected[0]);
        return holder[0];
    }

    @Test
    public void parserIsChosenByContentThenByExtension() throws Exception {
        // ASS text in a file named .srt: the content decides, and its 1–2 s cue covers 1500 ms.
        com.module.videoplayer.log.SubtitleParser byContent = load(write("ass-inside.srt",
                "[Script Info]\n[Events]\nFormat: Layer, Start, End, Text\nDialogue: 0,0:00:01.00,0:00:02.00,ass text\n"));
        assertEquals("ass text", byContent.getSubtitles(1500).get(0).getText());

        // This file is picked up by its .rt extension; the 2–5 s cue covers 3000 ms.
        com.module.videoplayer.log.SubtitleParser byExtension = load(write("cues.rt",
                "<window>\n<TIME begin=\"0:02\" end=\"0:05\"/>rt text"));
        assertEquals("rt text", byExtension.getSubtitles(3000).get(0).getText());

        // selected starts at 0, so the assert below holds only if onSelect(-1) has already run
        // inside loadSubtitle, with no looper idle.
        final int[] selected = {0};
        new com.module.videoplayer.log.SubtitleParser(RuntimeEnvironment.getApplication(), new SubtitleListener() {
            public void onClear() {}
            public void onSelect(int pos) { selected[0] = pos; }
            public void onAdd(int pos, SubtitleItemData data) {}
        }).loadSubtitle(write("notes.txt", "nothing here\n"));
        assertEquals(-1, selected[0]);
    }

    @Test
    public void cueLookupFindsTheCueCoveringATimeOnEachTrack() throws Exception {
        com.module.videoplayer.log.SubtitleParser parser = load(write("two-lang.smi", "<SAMI>\n<BODY>\n"
                + "<SYNC Start=1000>\n<P Class=AACC>a1\n<SYNC Start=1000>\n<P Class=BBCC>b1\n"
                + "<SYNC Start=2000>\n<P Class=AACC>a2\n<SYNC Start=5000>\n<P Class=BBCC>b2\n</BODY></SAMI>\n"));
        // One track per P class.
        assertEquals(2, parser.getTrackCount());
        // At 2500 ms track AACC gives a2 (from 2000) and track BBCC still gives b1, since b2 only
        // starts at 5000; results come one per track in track order.
        ArrayList<SubtitleItemData> at = parser.getSubtitles(2500);
        assertEquals(2, at.size());
        assertEquals("a2\n", at.get(0).getText());
        assertEquals("b1\n", at.get(1).getText());
        // Before any cue a track yields an item with empty text rather than nothing.
        assertEquals("", parser.getSubtitles(500).get(0).getText());
        // b2, the last BBCC cue, is open-ended and still covers 6000 ms.
        assertTrue(parser.getSubtitles(6000).get(1).getText().startsWith("b2"));
    }
}
