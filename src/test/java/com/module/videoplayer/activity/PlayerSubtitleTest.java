/*
 * Robolectric tests of the player's subtitles, together with the static helpers that
 * PlayerMenusTest also imports. The helpers share two pieces of state: the Movies folder on shadow
 * external storage, and the PlayerActivity most recently started. open resets both before each
 * test, and close shuts the player after it. A test writes clips and subtitle files into the
 * folder and may seed the clip's record through probe. It then starts the player with play and
 * moves playback time with advance. Finally it waits in real time for the subtitle timer before
 * reading the lines. The menu helpers drive the option popup, the subtitle menu and the file
 * chooser through their list views.
 */
package com.module.videoplayer.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.TestSupport;
import com.module.videoplayer.config.SettingsPrefs;
import com.module.videoplayer.data.LanguageData;
import com.module.videoplayer.data.LocalFileData;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.task.MediaInfoTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11-13: external subtitles, the subtitle menu and embedded subtitles, with their rules. */
@RunWith(RobolectricTestRunner.class)
public class PlayerSubtitleTest {
    /**
     * Every clip and subtitle file is written into this one folder, so same-name subtitle lookups
     * find them side by side.
     */
    static File dir;
    /**
     * Read by every view helper; it stays null until a test calls play.
     */
    static Activity player;

    @Before
    public void setUp() throws Exception {
        open();
    }

    @After
    public void tearDown() {
        close();
    }

    static void open() throws Exception {
        // Each test starts from an empty media database.
        TestSupport.resetDatabase();
        // Storage is reported as mounted, and the read and write permissions are granted, before
        // any file is written or activity started.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        // Cleared so that close() does nothing in a test that never plays anything.
        player = null;
    }

    /** Closes the player with its close button, which stops its timers and engine. */
    static void close() {
        // Skipped when nothing was played or the activity is already finishing, for example after
        // a test closed it itself.
        if (player != null && !player.isFinishing()) {
            player.findViewById(R.id.player_iv_button_finish).performClick();
            // 200 ms of looper time lets the work posted by the finish click run.
            advance(200);
        }
    }

    /** A 60 s clip (5 fps) the FFmpeg stand-in plays. */
    static File clip(String name) throws Exception {
        // Arguments read as width 16, height 16 and 300 frames at 5 fps. 300 / 5 gives the 60 s,
        // which is longer than any cue or sync shift used here.
        return TestSupport.y4m(dir, name, 16, 16, 300, 5);
    }

    static File write(String name, String text, String charset) throws Exception {
        // Any earlier file of the same name is overwritten; the charset lets a test store text in
        // an encoding other than UTF-8.
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(Charset.forName(charset)));
        return file;
    }

    /** SRT from (start s, end s, text) triples. */
    static String srt(String... cues) {
        StringBuilder sb = new StringBuilder();
        // cues must hold a multiple of three values. For example, srt("01","03","hello") gives
        // "1\n00:00:01,000 --> 00:00:03,000\nhello\n\n". A start and end without text would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < cues.length; i += 3) {
            // i / 3 + 1 numbers the cues from 1, and each two-digit second is pasted into
            // 00:00:SS,000.
            sb.append(i / 3 + 1).append("\n00:00:").append(cues[i]).append(",000 --> 00:00:")
                    .append(cues[i + 1]).append(",000\n").append(cues[i + 2]).append("\n\n");
        }
        return sb.toString();
    }

    static final String TWO_LANGUAGES = "<SAMI>\n<BODY>\n"
            + "<SYNC Start=1000>\n<P Class=KRCC>annyeong\n<SYNC Start=1000>\n<P Class=ENCC>hello\n"
            + "<SYNC Start=3000>\n<P Class=KRCC>jal ga\n<SYNC Start=3000>\n<P Class=ENCC>bye\n"
            + "</BODY>\n</SAMI>\n";

    /** The record the scanner adds and MediaInfoTask fills with the probe's answers. */
    static MediaFileData probe(File video) {
        MediaFileData row = new MediaFileData();
        row.setName(video.getName());
        row.setFilePath(video.getPath());
        row.setFolderPath(video.getParent());
        // The played position is stored as -1 before any playback.
        row.setPlayedPosition(-1);
        MediaDatabase.getInstance().addMediaFile(row);
        // The task runs synchronously on this thread; messages it posts to the main-looper handler
        // are not handled until something idles it.
        new MediaInfoTask(video.getPath(), new Handler(Looper.getMainLooper())).run();
        // The record is read back so callers get what the task stored, can edit it and can call
        // addMediaFile again.
        return record(video);
    }

    static MediaFileData record(File video) {
        // Matches on the exact file path and takes the first row, so callers must make sure a row
        // for the path exists.
        return MediaDatabase.getInstance().getMediaFilesBySelection("DB_RECORD_FILEPATH = '" + video.getPath() + "'").get(0);
    }

    /** Starts the player as a list tap does and lets it prepare and start playing at 0. */
    static Activity play(File video) {
        // The video path goes in the KEYS_INTENT_VIDEO_PATH extra, as the list tap sends it.
        return play(new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("KEYS_INTENT_VIDEO_PATH", video.getPath()));
    }

    static Activity play(Intent intent) {
        // setup() takes the activity through create, start and resume, and the result replaces the
        // shared player field.
        player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Idling runs the posted prepare and start work, so playback is at 0 when this returns.
        idle();
        return player;
    }

    static void idle() {
        // Runs only the work already due on the main looper, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the clock the engine plays by (SystemClock) on. Robolectric's frames also move it a
     * little (~15 ms each), so the cues the tests look at are seconds wide.
     */
    static void advance(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Real time for the subtitle timer's ticks (500 ms) to be handled. */
    static void ticks() throws Exception {
        // The condition never becomes true, so this always waits the full 1200 ms, enough for two
        // 500 ms ticks.
        TestSupport.waitFor(() -> false, 1200);
    }

    static ViewGroup lines() {
        return (ViewGroup) player.findViewById(R.id.player_ll_subtitle);
    }

    static TextView line(int i) {
        return (TextView) lines().getChildAt(i);
    }

    /** Waits for the subtitle tick to show text in line i. */
    static void expectLine(int i, String text) throws Exception {
        // Polls for up to 3 s until line i exists and its trimmed text matches. If the wait runs
        // out, the assert below fails and shows the text that was actually there.
        TestSupport.waitFor(() -> lines().getChildCount() > i && text.equals(line(i).getText().toString().trim()), 3000);
        assertEquals(text, line(i).getText().toString().trim());
    }

    static View popup() {
        // The popup most recently shown in the application; each menu step replaces it with the
        // next one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static void clickItem(ListView list, int position) {
        // A fresh row view is clicked with the position also used as id, then the looper is idled
        // so the listener's posted work runs.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Option button, "Subtitles", then the subtitle menu's item. */
    static void subtitleMenu(int item) {
        // The tests use subtitle menu item 0 to toggle subtitles, 1 to select a language, 2 to
        // open a file, 3 for sync, 4 for text style and 5 for encoding.
        player.findViewById(R.id.player_iv_button_option).performClick();
        // Item 0 of the option popup leads to the subtitle menu, whose list then becomes the
        // latest popup.
        clickItem((ListView) popup().findViewById(R.id.popup_lv_menu), 0);
        clickItem((ListView) popup().findViewById(R.id.popup_lv_menu), item);
    }

    static void click(View root, int id, int times) {
        for (int i = 0; i < times; i++) {
            // The clicks fire back to back and the looper is idled once at the end, like a fast
            // series of taps.
            root.findViewById(id).performClick();
        }
        idle();
    }

    /** "Open subtitle file": runs the FileChooserActivity the player starts and hands its result back. */
    static void chooseSubtitle(String name) {
        subtitleMenu(2);
        // Robolectric does not start the chooser by itself; the intent the player asked to start
        // is taken from the shadow.
        ShadowActivity.IntentForResult started = shadowOf(player).getNextStartedActivityForResult();
        // The request code and the action extra are pinned here, so a change to either makes this
        // helper fail.
        assertEquals(400, started.requestCode);
        assertEquals(102, started.intent.getIntExtra("KEY_INTENT_CURRENT_ACTION", 0));
        // The chooser is built from the very intent the player started.
        Activity chooser = Robolectric.buildActivity(FileChooserActivity.class, started.intent).setup().get();
        // null means pressing OK without picking a file;
        // savedPathWinsAndResetReturnsToTheSameNameFile expects that to return to the same-name
        // subtitle.
        if (name == null) {
            chooser.findViewById(R.id.popupsubtitleopen_tv_ok).performClick();
        } else {
            ListView list = (ListView) chooser.findViewById(R.id.popupsubtitleopen_lv_folder);
            // Every item with a matching name is clicked; names in one folder are unique, so at
            // most one click happens.
            for (int i = 0; i < list.getCount(); i++) {
                if (name.equals(((LocalFileData) list.getItemAtPosition(i)).getName())) {
                    clickItem(list, i);
                }
            }
        }
        // The chooser must have finished itself, otherwise there is no result to hand back.
        assertTrue(chooser.isFinishing());
        // Hands the chooser's result code and intent back to the player as an activity result,
        // matched by the intent that was started.
        shadowOf(player).receiveResult(started.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idle();
    }

    // Job 11
    @Test
    public void sameNameSrtIsShownInTime() throws Exception {
        File video = clip("clip.y4m");
        // Cues run from 1 to 3 s and from 4 to 6 s; the <br> in the second cue is expected to come
        // out as a line break.
        write("clip.srt", srt("01", "03", "hello", "04", "06", "second<br>line"), "UTF-8");
        play(video);
        // 1.5 s falls inside the first cue.
        advance(1500);
        expectLine(0, "hello");
        // An SRT file gives one line only.
        assertEquals(1, lines().getChildCount());
        // 1.5 + 3 = 4.5 s falls inside the second cue.
        advance(3000);
        expectLine(0, "second\nline");
    }

    // Job 12: the chooser's pick comes back, is shown and is saved to the record.
    @Test
    public void subtitleFileChosenInTheChooserIsShownAndSaved() throws Exception {
        File video = clip("clip.y4m");
        // A same-name file is present, so the chosen file has to replace it.
        write("clip.srt", srt("01", "09", "default"), "UTF-8");
        File other = write("other.srt", srt("01", "09", "chosen"), "UTF-8");
        play(FolderActivityTest.tapInLauncher(video));
        advance(1500);
        expectLine(0, "default");
        chooseSubtitle("other.srt");
        expectLine(0, "chosen");
        // The choice is saved as the record's subtitle path.
        assertEquals(other.getPath(), record(video).getSubtitlePath());
    }

    @Test
    public void withoutSubtitlesSelectIsDisabledAndAChosenFileStillShows() throws Exception {
        File video = clip("clip.y4m");
        write("extra.srt", srt("01", "09", "picked"), "UTF-8");
        play(video);
        // With no subtitle loaded, the select item shows no language list.
        subtitleMenu(1);
        assertNull(popup().findViewById(R.id.popupsubtitleselect_lv_language));
        chooseSubtitle("extra.srt");
        advance(1500);
        expectLine(0, "picked");
    }

    // Job 13: with the FFmpeg stand-in, InnerSubtitle finds none of the streams the record lists.
    @Test
    public void embeddedStreamsOfTheRecordGetOneLineEachFirstSelected() throws Exception {
        File video = clip("clip.y4m");
        MediaFileData row = probe(video);
        // Of three streams the test expects two lines: the hdmv_pgs_subtitle stream gets none.
        // Stream 2 takes langs[0] "eng". Stream 4 sits at position 2, past the end of the
        // two-entry language array, and is named "Track 4".
        row.setSubtitleIndexes(new int[]{2, 3, 4});
        row.setSubtitleNames(new String[]{"srt", "hdmv_pgs_subtitle", "ass"});
        row.setSubtitleLangs(new String[]{"eng", "kor"});
        MediaDatabase.getInstance().addMediaFile(row);
        play(video);
        advance(1500);
        // Waits for timer ticks so the lines have been created.
        ticks();
        assertEquals(2, lines().getChildCount());
        assertEquals(View.VISIBLE, line(0).getVisibility());
        // Only the first line starts out selected and visible, and it shows no text.
        assertEquals("", line(0).getText().toString());
        assertEquals(View.GONE, line(1).getVisibility());

        subtitleMenu(1);
        // The select popup names the source as embedded rather than giving a file name.
        assertEquals(player.getString(R.string.player_option_subtitle_embedded),
                ((TextView) popup().findViewById(R.id.popupsubtitleselect_tv_name)).getText().toString());
        ListView languages = (ListView) popup().findViewById(R.id.popupsubtitleselect_lv_language);
        assertEquals("eng", ((LanguageData) languages.getItemAtPosition(0)).getLanguageName());
        assertEquals("Track 4", ((LanguageData) languages.getItemAtPosition(1)).getLanguageName());
        // Selecting row 1 turns on the second line.
        clickItem(languages, 1);
        TestSupport.waitFor(() -> line(1).getVisibility() == View.VISIBLE, 3000);
        assertEquals(View.VISIBLE, line(1).getVisibility());
    }

    @Test
    public void savedPathWinsAndResetReturnsToTheSameNameFile() throws Exception {
        File video = clip("clip.y4m");
        File same = write("clip.srt", srt("01", "09", "default"), "UTF-8");
        File other = write("other.srt", srt("01", "09", "saved"), "UTF-8");
        MediaFileData row = probe(video);
        // The saved path points to other.srt, which is expected to win over the same-name
        // clip.srt.
        row.setSubtitlePath(other.getPath());
        MediaDatabase.getInstance().addMediaFile(row);
        play(video);
        advance(1500);
        expectLine(0, "saved");
        // Pressing OK with nothing picked goes back to clip.srt and saves that path.
        chooseSubtitle(null);
        expectLine(0, "default");
        assertEquals(same.getPath(), record(video).getSubtitlePath());
    }

    @Test
    public void missingSavedFileFallsBackToSameNameSmiBeforeSrt() throws Exception {
        File video = clip("clip.y4m");
        MediaFileData row = probe(video);
        // The saved path names a file that is never written.
        row.setSubtitlePath(new File(dir, "gone.srt").getPath());
        MediaDatabase.getInstance().addMediaFile(row);
        write("clip.srt", srt("01", "09", "srt"), "UTF-8");
        // Both same-name files exist, and the SAMI text is the one shown, so .smi is tried before
        // .srt.
        write("clip.smi", "<SAMI>\n<BODY>\n<SYNC Start=500><P>smi\n</BODY></SAMI>\n", "UTF-8");
        play(video);
        advance(1500);
        expectLine(0, "smi");
    }

    @Test
    public void smiLanguagesShowOneLineEachAndCanBeTurnedOff() throws Exception {
        File video = clip("clip.y4m");
        write("clip.smi", TWO_LANGUAGES, "UTF-8");
        play(video);
        advance(1500);
        expectLine(0, "annyeong");
        expectLine(1, "hello");
        // 1.5 + 2 = 3.5 s, which is past the 3000 ms syncs.
        advance(2000);
        expectLine(0, "jal ga");
        expectLine(1, "bye");

        subtitleMenu(1);
        // The select popup is titled with the loaded file's name.
        assertEquals("clip.smi", ((TextView) popup().findViewById(R.id.popupsubtitleselect_tv_name)).getText().toString());
        ListView languages = (ListView) popup().findViewById(R.id.popupsubtitleselect_lv_language);
        // The rows are the SAMI class names, with ENCC second.
        assertEquals("ENCC", ((LanguageData) languages.getItemAtPosition(1)).getLanguageName());
        clickItem(languages, 0);
        TestSupport.waitFor(() -> line(0).getVisibility() == View.GONE, 3000);
        assertEquals(View.GONE, line(0).getVisibility());
        assertEquals(View.VISIBLE, line(1).getVisibility());
    }

    @Test
    public void syncStepsShiftTheLookupTimeBothWays() throws Exception {
        File video = clip("clip.y4m");
        // Three back-to-back cues: 1 to 4 s, 4 to 7 s and 7 to 10 s.
        write("clip.srt", srt("01", "04", "a", "04", "07", "b", "07", "10", "c"), "UTF-8");
        play(video);
        // 5 s of playback lands in the middle cue b.
        advance(5000);
        expectLine(0, "b");
        subtitleMenu(3);
        View sync = popup();
        // 25 plus steps show 2.5, so each step is 0.1 s. The lookup moves to about 5 + 2.5 = 7.5
        // s, inside cue c.
        click(sync, R.id.popupsubtitlesync_iv_plus, 25);
        assertEquals("2.5", ((TextView) sync.findViewById(R.id.popupsubtitlesync_tv_sec)).getText().toString());
        expectLine(0, "c");
        // 50 minus steps take 2.5 down by 5.0 to -2.5; about 5 - 2.5 = 2.5 s falls in cue a.
        click(sync, R.id.popupsubtitlesync_iv_minus, 50);
        assertEquals("-2.5", ((TextView) sync.findViewById(R.id.popupsubtitlesync_tv_sec)).getText().toString());
        expectLine(0, "a");
    }

    @Test
    public void choosingAnEncodingSavesItAndReloadsTheFile() throws Exception {
        File video = clip("clip.y4m");
        // The file is stored in windows-1251 while the saved encoding setting is 1, so the first
        // load shows different text.
        write("clip.srt", srt("01", "09", "Привет"), "windows-1251");
        SettingsPrefs.setSubtitleEncoding(RuntimeEnvironment.getApplication(), 1);
        play(video);
        advance(1500);
        TestSupport.waitFor(() -> lines().getChildCount() > 0 && line(0).getText().length() > 0, 3000);
        assertNotEquals("Привет", line(0).getText().toString());
        // Row 7 of the encoding list is picked; it is saved to the settings and the file is
        // reloaded, after which the text must match.
        subtitleMenu(5);
        clickItem((ListView) popup().findViewById(R.id.popupsubtitleencoding_lv_character), 7);
        assertEquals(7, SettingsPrefs.getSubtitleEncoding(player));
        expectLine(0, "Привет");
    }

    @Test
    public void enableToggleStopsAndRestartsTheLinesAndIsSaved() throws Exception {
        File video = clip("clip.y4m");
        write("clip.srt", srt("01", "03", "one", "03", "06", "two"), "UTF-8");
        play(video);
        advance(1500);
        expectLine(0, "one");
        // The first toggle turns the saved enable setting off.
        subtitleMenu(0);
        assertFalse(SettingsPrefs.getSubtitleEnabled(player));
        // Playback moves to about 1.5 + 2.5 = 4 s, inside cue two, but the line stays empty while
        // subtitles are off.
        advance(2500);
        ticks();
        assertEquals("", line(0).getText().toString());
        subtitleMenu(0);
        assertTrue(SettingsPrefs.getSubtitleEnabled(player));
        // Turned back on, the current cue two appears.
        expectLine(0, "two");
    }

    @Test
    public void subtitlesTurnedOffStayOffForTheNextFile() throws Exception {
        File video = clip("clip.y4m");
        // next.y4m sits beside clip.y4m, so the forward button has a file to go to.
        clip("next.y4m");
        write("clip.srt", srt("01", "09", "one"), "UTF-8");
        write("next.srt", srt("01", "09", "two"), "UTF-8");
        play(FolderActivityTest.tapInLauncher(video));
        subtitleMenu(0);
        // click() on the decor view taps forward and then idles the looper.
        click(player.getWindow().getDecorView(), R.id.player_iv_button_forward, 1);
        assertEquals("next", ((TextView) player.findViewById(R.id.player_tv_title)).getText().toString());
        advance(1500);
        ticks();
        // Either no line was created or it is empty, so the off setting carried over to the next
        // file.
        assertTrue(lines().getChildCount() == 0 || line(0).getText().length() == 0);
    }

    @Test
    public void textSizeAndColoursApplyToTheLinesAndAreSaved() throws Exception {
        File video = clip("clip.y4m");
        write("clip.smi", TWO_LANGUAGES, "UTF-8");
        play(video);
        advance(1500);
        expectLine(1, "hello");
        // Item 4 opens the text popup with its size and border bars and colour buttons.
        subtitleMenu(4);
        View text = popup();
        ((SeekBar) text.findViewById(R.id.popupsubtitletext_sb_size)).setProgress(14);
        ((SeekBar) text.findViewById(R.id.popupsubtitletext_sb_border)).setProgress(25);
        // The asserts below expect progress 14 on the size bar to be saved as 30, and progress 25
        // on the border bar as 2.5.
        pickColour(text, R.id.popupsubtitletext_iv_fontcolor, Color.YELLOW);
        pickColour(text, R.id.popupsubtitletext_iv_bordercolor, Color.BLUE);
        assertEquals(30, SettingsPrefs.getSubtitleTextSize(player));
        assertEquals(2.5f, SettingsPrefs.getSubtitleBorderWidth(player), 0.001f);
        assertEquals(Color.BLUE, SettingsPrefs.getSubtitleBorderColor(player));
        // The saved size is in sp; each line's text size is that value converted to pixels with
        // the display metrics.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, player.getResources().getDisplayMetrics());
        // Both SAMI lines must get the same size and colour.
        for (int i = 0; i < 2; i++) {
            assertEquals(px, line(i).getTextSize(), 0.01f);
            assertEquals(Color.YELLOW, line(i).getCurrentTextColor());
        }
    }

    static void pickColour(View popup, int button, int colour) {
        popup.findViewById(button).performClick();
        // The colour button opens a dialog, and the swatch is found by its colour value set as the
        // view tag.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(colour).performClick();
        idle();
    }
}
