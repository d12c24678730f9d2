/*
 * Drives PlayerActivity under Robolectric to check how it chooses between the platform MediaPlayer
 * and the FFmpeg engine, saves and restores the play position, moves on at the end of a file, asks
 * for storage permission and reacts to the layout and lock controls. All fixture state (app,
 * movies, started, platformPlayers) and every helper come from PlayerActivityTest through the
 * static import. Time passes only through play, which idles the main looper, so each assertion
 * follows a fixed amount of simulated play time.
 */
package com.module.videoplayer.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.ffmpeg.FFMpegPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static com.module.videoplayer.activity.PlayerActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the player jobs rest on: engine choice, resume, end of file, permission, layout controls. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityRulesTest {
    @Before
    public void setUp() throws Exception {
        // The fixture lists are static and shared with PlayerActivityTest, so they must be cleared
        // and the database reset before every test.
        prepare();
    }

    @After
    public void tearDown() {
        stopAll();
    }

    /**
     * Writes one setting to the default shared preferences; a Boolean goes through putBoolean, and
     * any other value is cast to String, so an Integer here would throw ClassCastException.
     */
    private static void pref(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
        else e.putString(key, (String) value);
        // commit is synchronous, so the activity opened next already sees the value.
        e.commit();
    }

    /** A probed file whose record says it has this video codec and these audio codecs. */
    private static File probed(String name, String video, String... audio) throws Exception {
        // index stores the record and runs the probe, so the record already holds probe results;
        // the lines below overwrite its codec fields.
        File f = index(clip(name));
        MediaFileData r = record(f);
        r.setVideoCodec(video);
        // With no audio codecs given, the probe's own audio fields are kept.
        if (audio.length > 0) {
            r.setAudioCodecs(audio);
            // One zero entry per codec keeps the index array as long as the codec array.
            r.setAudioIndexes(new int[audio.length]);
        }
        // Stores the edited record back, so the activity reads these codecs rather than the
        // probe's.
        MediaDatabase.getInstance().addMediaFile(r);
        return f;
    }

    /** Plays the file and tells which engine got it and which of the decoder/audio buttons show. */
    private static String engine(File f) {
        // Without this the platform player would have no media info for the path and could not
        // prepare it.
        platformKnows(f, 60000);
        // Counting first lets a player created by this open be told apart from players left by
        // earlier calls.
        int before = platformPlayers.size();
        PlayerActivity a = open(f);
        play(1000);
        // HW counts only if a new MediaPlayer was created and is really playing; a player created
        // and then dropped does not.
        boolean hw = platformPlayers.size() > before && platformPlayers.get(platformPlayers.size() - 1).isReallyPlaying();
        // Example: a new playing platform player with both switch buttons visible gives "HW
        // decoder audio"; FFmpeg playing with only the audio button gives "SW audio".
        String result = (hw ? "HW" : FFMpegPlayer.getInstance().isPlaying() ? "SW" : "none")
                + (shown(a, R.id.player_iv_button_decoder_change) ? " decoder" : "")
                + (shown(a, R.id.player_iv_button_audio_change) ? " audio" : "");
        // Back plus 200 ms lets the activity finish and let go of its engine before the next file
        // is opened.
        a.onBackPressed();
        play(200);
        return result;
    }

    @Test
    @Config(application = DecoderDevice.class)
    public void engineChoice_followsTheCodecTable() throws Exception {
        // probe: raw video (a decoder exists), no audio
        assertEquals("HW", engine(clip("probe.y4m")));
        // Raw video and AAC both have a device decoder under DecoderDevice, so the platform plays
        // it and both switch buttons show.
        assertEquals("HW decoder audio", engine(probed("both.y4m", "rawvideo", "aac")));
        // The device has no H.264 decoder, so FFmpeg plays it; with no audio tracks the audio
        // button stays hidden.
        assertEquals("SW", engine(probed("nodecoder.y4m", "h264")));
        assertEquals("SW audio", engine(probed("swvideo.y4m", "h264", "aac")));
        // The video could be decoded, but MP3 has no device decoder, so the whole file goes to
        // FFmpeg.
        assertEquals("SW audio", engine(probed("swaudio.y4m", "rawvideo", "mp3")));
        // non-free audio: the platform player, unless a custom codec lets FFmpeg play it
        assertEquals("HW", engine(probed("dts.y4m", "h264", "dts")));
        assertEquals("HW", engine(probed("unknown.y4m", "h264", "unknown")));
        // An empty file is enough here; only its path is stored in pref_custom_codec.
        File codec = new File(movies, "codec.so");
        assertTrue(codec.createNewFile());
        pref("pref_custom_codec", codec.getAbsolutePath());
        // With the custom codec set, a file whose tracks include DTS goes to FFmpeg.
        assertEquals("SW audio", engine(probed("dts2.y4m", "h264", "aac", "dts")));

        // the platform player reports no frame size: FFmpeg takes over a second later
        ShadowMediaPlayer.setCreateListener((player, shadow) -> platformPlayers.add(shadow));
        File f = clip("nosize.y4m");
        platformKnows(f, 60000);
        int before = platformPlayers.size();
        PlayerActivity a = open(f);
        // Exactly one platform player is made for the file before FFmpeg takes over.
        assertEquals(before + 1, platformPlayers.size());
        assertFalse(FFMpegPlayer.getInstance().isPlaying());
        play(1000);
        assertTrue(FFMpegPlayer.getInstance().isPlaying());
        // The total comes from the 60 s clip.
        assertEquals("1:00", text(a, R.id.player_tv_total));
    }

    @Test
    public void resume_positionSavedOnLeavingAndRestoredPerSetting() throws Exception {
        File f = clip("r.y4m");
        // Opening through the launcher list is what makes leaving save the position.
        PlayerActivity a = openFromList(f);
        play(5000);
        a.onBackPressed();
        // Five seconds of play, then back: the record holds 5000 within 100 ms.
        assertEquals(5000, record(f).getPlayedPosition(), 100);
        play(200);
        assertTrue(a.isFinishing());

        a = open(f);
        // Reopening shows 0:05, so the saved position was restored.
        waitText(a, R.id.player_tv_current, "0:05");
        play(2000);
        a.onBackPressed();
        // 5 s restored plus 2 s played gives 7000.
        assertEquals(7000, record(f).getPlayedPosition(), 100);

        // With pref_play_resume off, the reopened file starts at 0 although the record holds 7000.
        pref("pref_play_resume", false);
        a = open(f);
        assertEquals(0, FFMpegPlayer.getInstance().getCurrentPosition(), 100);
        a.onBackPressed();
        play(200);
        // Back from the floating window, its position holds whatever the setting.
        open(new Intent(app, PlayerActivity.class).putExtra("KEYS_INTENT_VIDEO_PATH", f.getAbsolutePath())
                .putExtra("KEYS_INTENT_FROM", 701).putExtra("KEYS_INTENT_PLAYED_POSITION", 20000));
        // pref_play_resume is still off, so these 20000 ms come from the intent extra, not from
        // the record's 7000.
        assertEquals(20000, FFMpegPlayer.getInstance().getCurrentPosition(), 100);
    }

    @Test
    public void endOfFile_playsNextOfFolderOrGoesBack() throws Exception {
        File first = clip("a.y4m");
        File second = clip("b.y4m");
        PlayerActivity a = openFromList(first);
        // 30 s plus 31 s is 61 s, past the end of the 60 s clip, so the next file of the folder
        // starts.
        play(30000);
        play(31000);
        assertEquals("b", text(a, R.id.player_tv_title));
        // A file played to its end saves 0, not 60000.
        assertEquals(0, record(first).getPlayedPosition());
        play(400);
        assertTrue(FFMpegPlayer.getInstance().isPlaying());
        assertFalse(a.isFinishing());
        play(61000); // the last file of the folder
        assertTrue(a.isFinishing());
        assertEquals(0, record(second).getPlayedPosition());

        // With pref_back_to_list on, the end of a file closes the player instead of starting b, so
        // the title stays "a".
        pref("pref_back_to_list", true);
        a = open(first);
        play(61000);
        assertEquals("a", text(a, R.id.player_tv_title));
        assertTrue(a.isFinishing());
    }

    @Test
    public void endOfFile_theFileThatPlaysOnSavesWhereItIsLeft() throws Exception {
        File first = clip("a.y4m");
        File second = clip("b.y4m");
        PlayerActivity a = openFromList(first);
        play(30000);
        play(31000);
        assertEquals("b", text(a, R.id.player_tv_title));
        // b is started by the end of a, not opened from the list, and still saves its position on
        // leaving.
        play(6000);
        a.onBackPressed();
        // The bound is loose on purpose: it only shows b saved a position some seconds in, not
        // exactly 6000.
        assertTrue(record(second).getPlayedPosition() > 4000);
    }

    @Test
    public void storagePermission_askedBeforePlaying() throws Exception {
        File f = clip("p.y4m");
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Both storage permissions are denied, so opening shows the permission dialog first.
        shadowOf(app).denyPermissions(storage);
        PlayerActivity a = open(f);
        assertEquals("Permission", dialogText(android.R.id.title));
        // button1 is the dialog's positive button; clicking it makes the activity request the
        // permissions.
        dialog().findViewById(android.R.id.button1).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // This request code must match the one passed back to onRequestPermissionsResult below.
        assertEquals(6000, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(storage)));
        shadowOf(app).grantPermissions(storage);
        // Robolectric does not deliver the result by itself, so the test calls it; 0 is
        // PERMISSION_GRANTED for both entries.
        a.onRequestPermissionsResult(6000, storage, new int[]{0, 0});
        play(100);
        assertEquals("p", text(a, R.id.player_tv_title));
        assertTrue(FFMpegPlayer.getInstance().isPlaying());

        shadowOf(app).denyPermissions(storage);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A known volume of 5 lets the end of the test show that refusing left the stream volume
        // untouched.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        a = open(f);
        dialog().cancel();
        // -1 is PERMISSION_DENIED; a refusal shows a toast and closes the player.
        a.onRequestPermissionsResult(6000, storage, new int[]{-1, -1});
        assertEquals("The storage permission is required.", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // The controller is taken out of started before its manual teardown, so stopAll does not
        // tear it down again.
        started.remove(started.size() - 1).pause().stop().destroy();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // never read, never set
    }

    @Test
    public void leavingWithoutBackOrClose_releasesTheEngine() throws Exception {
        open(clip("t.y4m"));
        play(2000);
        // The activity goes through pause, stop and destroy without back or the close button.
        started.remove(started.size() - 1).pause().stop().destroy();
        // A duration of 0 afterwards shows the FFmpeg engine was released.
        assertEquals(0, FFMpegPlayer.getInstance().getDuration());
    }

    /**
     * Reports the raw layout-param values, so MATCH_PARENT would appear as -1 rather than a pixel
     * count.
     */
    private static String size(PlayerActivity a) {
        ViewGroup.LayoutParams p = videoView(a).getLayoutParams();
        return p.width + "x" + p.height;
    }

    @Test
    public void controls_ratioSphereLockAndOrientation() throws Exception {
        PlayerActivity a = open(clip("c.y4m")); // 16x16 on a portrait screen
        Point screen = screen(a);
        int w = screen.x, h = screen.y;
        assertEquals(w + "x" + w, size(a)); // fit
        // Each click moves to the next of four modes and the fourth returns to fit; on a portrait
        // w x h screen the square clip fits as w x w and fill-and-crop gives h x h.
        click(a, R.id.player_iv_button_ratio);
        assertEquals(w + "x" + h, size(a)); // stretch
        click(a, R.id.player_iv_button_ratio);
        assertEquals(h + "x" + h, size(a)); // fill and crop
        click(a, R.id.player_iv_button_ratio);
        assertEquals("16x16", size(a)); // native size
        click(a, R.id.player_iv_button_ratio);
        assertEquals(w + "x" + w, size(a));

        // Sphere mode hides the ratio button and stretches the view to the full screen; leaving it
        // restores fit.
        click(a, R.id.player_iv_button_sphere);
        assertFalse(shown(a, R.id.player_iv_button_ratio));
        assertEquals(w + "x" + h, size(a));
        click(a, R.id.player_iv_button_sphere);
        assertTrue(shown(a, R.id.player_iv_button_ratio));
        assertEquals(w + "x" + w, size(a));
        assertEquals(R.drawable.ic_sensor_on, imageRes(a, R.id.player_iv_button_sensor));
        click(a, R.id.player_iv_button_sensor);
        assertEquals(R.drawable.ic_sensor_off, imageRes(a, R.id.player_iv_button_sensor));

        // The first click locks the orientation; the second unlocks it to sensor portrait on this
        // portrait screen.
        click(a, R.id.player_iv_button_lock_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, a.getRequestedOrientation());
        click(a, R.id.player_iv_button_lock_orientation);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());

        // Screen lock shows only the lock overlay and hides the top buttons.
        click(a, R.id.player_iv_button_lock_screen_on);
        assertTrue(shown(a, R.id.player_rl_screen_lock));
        assertFalse(shown(a, R.id.player_rl_top_buttons));
        // After 3 s without input the lock overlay hides as well.
        play(3000);
        assertFalse(shown(a, R.id.player_rl_screen_lock));
        // A tap while locked brings back only the lock overlay, never the normal controls.
        touch(a, MotionEvent.ACTION_DOWN, 100, 300);
        touch(a, MotionEvent.ACTION_UP, 100, 300);
        assertTrue(shown(a, R.id.player_rl_screen_lock));
        assertFalse(shown(a, R.id.player_rl_top_buttons));
        int position = FFMpegPlayer.getInstance().getCurrentPosition();
        // An 80 px drag to the right would seek when unlocked; the position must stay unchanged.
        drag(a, 100, 300, 80, 0); // no seeking while locked
        assertEquals(position, FFMpegPlayer.getInstance().getCurrentPosition());
        // Back is ignored while the screen is locked, so the activity is not finishing.
        a.onBackPressed();
        play(200);
        assertFalse(a.isFinishing());
        click(a, R.id.player_iv_button_lock_screen_off);
        assertFalse(shown(a, R.id.player_rl_screen_lock));
        assertTrue(shown(a, R.id.player_rl_top_buttons));
        assertTrue(shown(a, R.id.player_rl_bottom_buttons));
    }
}
