/*
 * Robolectric tests of the player's audio-track dialog and its mirror option. They rely on the
 * static helpers and shared player field from PlayerSubtitleTest. Each test writes clips to shadow
 * storage and, where needed, stores database records listing audio streams. It then starts
 * PlayerActivity, clicks its buttons and list items, and checks the views, the engine and the
 * saved record. open must run before each test so the database and folder start fresh, and close
 * must run after it so the previous player is shut down before the next one starts.
 */
package com.module.videoplayer.activity;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.ffmpeg.FFMpegPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.module.videoplayer.activity.PlayerSubtitleTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 14: the audio track dialog and mirror, with their rules. Helpers are PlayerSubtitleTest's. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMenusTest {
    @Before
    public void setUp() throws Exception {
        // Resets the database, mounts storage and clears the shared player field, so no test sees
        // another test's records or activity.
        open();
    }

    @After
    public void tearDown() {
        // close only clicks the finish button while a player is open and not already finishing, so
        // tests that closed their player themselves pass through here unharmed.
        close();
    }

    /** A clip whose record lists two audio streams, as MediaInfoTask stores the probe's answers. */
    static File clipWithAudio(String[] languages) throws Exception {
        // probe stores the scanner's fields and lets MediaInfoTask fill the rest. The audio fields
        // are then set on the record it reads back, and addMediaFile is called again for the same
        // path.
        File video = clip("clip.y4m");
        MediaFileData row = probe(video);
        row.setAudioCodecs(new String[]{"aac", "ac3"});
        // Codecs and indexes are parallel arrays with two entries each, which is why the dialog is
        // expected to list exactly two rows.
        row.setAudioIndexes(new int[]{1, 2});
        // A null language array is accepted; audioButtonAndLabelsFollowTheRecord then expects the
        // rows to be labelled "Audio track 1" and "Audio track 2".
        row.setAudioLangs(languages);
        MediaDatabase.getInstance().addMediaFile(row);
        return video;
    }

    static ListView audioDialog() {
        player.findViewById(R.id.player_iv_button_audio_change).performClick();
        // The click only posts work to the main looper; idling runs it so the dialog exists before
        // ShadowDialog is asked for it.
        idle();
        // This assumes the newest dialog is the one the click just opened, so no other dialog may
        // appear in between.
        return ((com.gc.materialdesign.b.c) ShadowDialog.getLatestDialog()).a();
    }

    /**
     * Builds a fresh row view (convertView null) for the position and checks whether its mark is
     * visible, which is how the tests tell the current stream.
     */
    static boolean marked(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.mdlgmenu_tv_mark).getVisibility() == View.VISIBLE;
    }

    /**
     * The surface layout's first child is treated as the engine's view; comparing it before and
     * after a switch shows whether the engine was rebuilt.
     */
    static View engineView() {
        return ((ViewGroup) player.findViewById(R.id.player_rl_surface)).getChildAt(0);
    }

    // Job 9: the FFmpeg engine (no hardware decoder for the streams) switches in place.
    @Test
    public void audioDialogListsTheStreamsAndSwitchesInPlace() throws Exception {
        play(clipWithAudio(new String[]{"eng", "jpn"}));
        // One second of playback so the engine is running before the dialog opens.
        advance(1000);
        View engine = engineView();
        ListView list = audioDialog();
        assertEquals(2, list.getCount());
        assertEquals("eng", list.getItemAtPosition(0));
        assertEquals("jpn", list.getItemAtPosition(1));
        // Taken before the click so the dismissal check targets this dialog and not one opened
        // later.
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickItem(list, 1);
        assertTrue(shadowOf(dialog).hasBeenDismissed());
        advance(1500);
        // The same view instance 1.5 s after the choice shows the stream changed without replacing
        // the engine.
        assertSame(engine, engineView());
        assertTrue(FFMpegPlayer.getInstance().isPlaying());
        // Reopening the dialog shows the mark has moved to the chosen second row.
        list = audioDialog();
        assertTrue(marked(list, 1));
        assertTrue(!marked(list, 0));
    }

    @Test
    public void audioButtonAndLabelsFollowTheRecord() throws Exception {
        // plain.y4m has no record with audio streams, so the audio button stays hidden.
        play(clip("plain.y4m"));
        assertEquals(View.GONE, player.findViewById(R.id.player_iv_button_audio_change).getVisibility());
        // The first player is closed before the second starts, because play overwrites the shared
        // player field.
        close();
        play(clipWithAudio(null));
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_iv_button_audio_change).getVisibility());
        ListView list = audioDialog();
        assertEquals("Audio track 1", list.getItemAtPosition(0));
        assertEquals("Audio track 2", list.getItemAtPosition(1));
    }

    @Test
    public void theNextFileStartsOnItsOwnFirstStream() throws Exception {
        // Both files are given two unnamed streams, so each one's dialog has two rows.
        File first = clipWithAudio(null);
        MediaFileData next = probe(clip("next.y4m"));
        next.setAudioCodecs(new String[]{"aac", "ac3"});
        next.setAudioIndexes(new int[]{1, 2});
        MediaDatabase.getInstance().addMediaFile(next);
        play(first);
        advance(1000);
        // Stream 2 is chosen on the first file before moving on.
        clickItem(audioDialog(), 1);
        // The forward button goes to the next file; the title check confirms it is next.y4m.
        player.findViewById(R.id.player_iv_button_forward).performClick();
        idle();
        assertEquals("next", ((TextView) player.findViewById(R.id.player_tv_title)).getText().toString());
        // The mark is back on row 0, so a stream choice does not carry over to another file.
        ListView list = audioDialog();
        assertTrue(marked(list, 0));
        assertTrue(!marked(list, 1));
    }

    /**
     * Opens the option popup and clicks its second item; the tests below show each call toggles
     * mirroring.
     */
    static void mirror() {
        player.findViewById(R.id.player_iv_button_option).performClick();
        clickItem((ListView) popup().findViewById(R.id.popup_lv_menu), 1);
    }

    // Job 14
    @Test
    public void mirrorFlipsVideoAndSubtitleAndIsSaved() throws Exception {
        File video = clip("clip.y4m");
        // A same-name SRT cue from 1 s to 9 s provides a subtitle line to check the flip on.
        write("clip.srt", srt("01", "09", "line"), "UTF-8");
        // Started through FolderActivityTest.tapInLauncher; record(video) below needs a row for
        // this clip to exist.
        play(FolderActivityTest.tapInLauncher(video));
        advance(1500);
        expectLine(0, "line");
        mirror();
        // Mirroring is a horizontal scale of -1 on the engine view and on each subtitle line, and
        // the record stores 1 while mirrored.
        assertEquals(-1f, engineView().getScaleX(), 0f);
        assertEquals(-1f, line(0).getScaleX(), 0f);
        assertEquals(1, record(video).getMirrorMode());
        // A second toggle restores scale 1 and writes 0 back to the record.
        mirror();
        assertEquals(1f, engineView().getScaleX(), 0f);
        assertEquals(1f, line(0).getScaleX(), 0f);
        assertEquals(0, record(video).getMirrorMode());
    }

    @Test
    public void mirrorIsRestoredOnReopening() throws Exception {
        File video = clip("clip.y4m");
        write("clip.srt", srt("01", "09", "line"), "UTF-8");
        play(FolderActivityTest.tapInLauncher(video));
        // Mirroring is turned on during playback so the record holds it before the player closes.
        mirror();
        close();
        // Reopened with a plain path intent, so the mirror can only come back from the record.
        play(video);
        advance(1500);
        expectLine(0, "line");
        assertEquals(-1f, engineView().getScaleX(), 0f);
        assertEquals(-1f, line(0).getScaleX(), 0f);
    }

    @Test
    public void mirrorCarriesToEveryLineOfASubtitleLoadedLater() throws Exception {
        File video = clip("clip.y4m");
        write("clip.srt", srt("01", "09", "line"), "UTF-8");
        // TWO_LANGUAGES has two cue classes, so loading it adds a second subtitle line.
        write("two.smi", TWO_LANGUAGES, "UTF-8");
        play(video);
        // Mirroring is set while only the single SRT line exists.
        mirror();
        // The SAMI file is loaded afterwards; both its lines, including the newly created one,
        // must come out mirrored.
        chooseSubtitle("two.smi");
        advance(1500);
        expectLine(0, "annyeong");
        expectLine(1, "hello");
        assertEquals(-1f, line(0).getScaleX(), 0f);
        assertEquals(-1f, line(1).getScaleX(), 0f);
    }
}
