/*
 * Holds the shared fixture and input helpers used by both player test classes, and tests playback,
 * on-screen controls, gestures, speed and decoder switching through PlayerActivity. The static
 * fields app, movies, started and platformPlayers are shared by both classes: prepare resets them
 * with the database and permissions, open records each ActivityController in started, and stopAll
 * tears them all down. The helpers imitate a user by clicking views and dispatching MotionEvents,
 * let time pass by idling the main looper, and read results back from views, the FFMpegPlayer
 * singleton, MediaDatabase records and the ShadowMediaPlayer instances.
 */
package com.module.videoplayer.activity;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.TestSupport;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.ffmpeg.FFMpegPlayer;
import com.module.videoplayer.log.AppContextHolder;
import com.module.videoplayer.log.VideoUtils;
import com.module.videoplayer.task.MediaInfoTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 5-8 and 10 of the player, through PlayerActivity as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Set by prepare from RuntimeEnvironment, so it is null until the first prepare runs.
     */
    static Application app;
    /**
     * The Movies folder under external storage, where clip writes its files.
     */
    static File movies;
    /**
     * Every controller opened through open, kept so stopAll can end them even when a test fails
     * midway.
     */
    static final List<ActivityController<PlayerActivity>> started = new ArrayList<>();
    /** MediaPlayers the app created, i.e. files given to the platform (HW) engine. */
    static final List<ShadowMediaPlayer> platformPlayers = new ArrayList<>();

    /** The app on a device whose MediaCodecList has a raw-video and an AAC decoder when it starts. */
    public static class DecoderDevice extends AppContextHolder {
        @Override
        public void onCreate() {
            // The codecs are added before super.onCreate, so the codec list is in place when the
            // application's own start-up runs.
            ShadowMediaCodecList.addCodec(decoder("c2.android.rawvideo.decoder", MediaFormat.MIMETYPE_VIDEO_RAW));
            ShadowMediaCodecList.addCodec(decoder("c2.android.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC));
            try {
                TestSupport.resetDatabase(); // the table goes into this test's database
            } catch (Exception e) {
                // onCreate cannot throw checked exceptions, so a failed reset is wrapped.
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Before
    public void setUp() throws Exception {
        prepare();
    }

    static void prepare() throws Exception {
        started.clear();
        platformPlayers.clear();
        TestSupport.resetDatabase();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Granted by default so opening a file does not stop at the permission dialog; the
        // permission test denies them itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        // The device's decoder reports the frame size, which ShadowMediaPlayer leaves at 0.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // The shadow's private fields are set directly, so every new platform player reports
            // the clip's 16x16 size.
            ReflectionHelpers.setField(shadow, "videoWidth", 16);
            ReflectionHelpers.setField(shadow, "videoHeight", 16);
            // Every created MediaPlayer is recorded, so tests can count how often the platform
            // engine was used.
            platformPlayers.add(shadow);
        });
    }

    @After
    public void tearDown() {
        stopAll();
    }

    static void stopAll() {
        // Stops the activities' timers, which would otherwise drive the shared FFmpeg engine.
        for (ActivityController<PlayerActivity> c : started) {
            try {
                // Each controller has its own try, so one that throws during teardown does not
                // keep the rest from stopping.
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
    }

    // ---- helpers shared with PlayerActivityRulesTest ----

    /** A 60 s clip (16x16, 1 frame per second) in the device's Movies folder. */
    static File clip(String name) throws Exception {
        // 60 frames of 16x16 at 1 frame per second give the 60 s duration that many tests rely on,
        // such as a total of "1:00".
        return TestSupport.y4m(movies, name, 16, 16, 60, 1);
    }

    /** Records the file as the folder scan does, then probes it as MediaInfoTask does. */
    static File index(File f) {
        MediaFileData d = new MediaFileData();
        d.setName(f.getName());
        d.setFilePath(f.getAbsolutePath());
        d.setFolderPath(f.getParent());
        d.setFileSize(f.length());
        d.setPlayedPosition(-1);
        MediaDatabase.getInstance().addMediaFile(d);
        // run is called directly, so the probe runs on the test thread and has finished when index
        // returns.
        new MediaInfoTask(f.getAbsolutePath(), new Handler(Looper.getMainLooper())).run();
        return f;
    }

    static MediaFileData record(File f) {
        // Takes the first match; get(0) throws IndexOutOfBoundsException when the file has no
        // record.
        return MediaDatabase.getInstance().getMediaFilesBySelection("DB_RECORD_FILEPATH = '" + f.getAbsolutePath() + "'").get(0);
    }

    static MediaCodecInfo decoder(String name, String mime) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format);
        // Only video decoders get a colour format; audio decoders are built with the MIME type
        // alone.
        if (mime.startsWith("video/")) caps.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        return MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(caps.build()).build();
    }

    /** Registers the file with the platform player as the device's media framework would. */
    static void platformKnows(File f, int durationMs) {
        // The 0 is the shadow's preparation delay, so preparing finishes without extra looper
        // time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    static PlayerActivity open(Intent intent) {
        // setup runs create, start, postCreate, resume and makes the activity visible.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        started.add(c);
        // Runs the work the activity posted while starting, so title and duration are shown before
        // the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Opens the file as a user does: a tap on its row in the launcher's list. */
    static PlayerActivity openFromList(File f) throws Exception {
        // tapInLauncher yields the intent that tapping the file's row in the list sends.
        return open(FolderActivityTest.tapInLauncher(f));
    }

    static PlayerActivity open(File f) {
        // Carries only the path extra; no source or start position is given.
        return open(new Intent(app, PlayerActivity.class).putExtra("KEYS_INTENT_VIDEO_PATH", f.getAbsolutePath()));
    }

    /** Lets ms of play time pass (the engines' clock is the looper's). */
    static void play(long ms) {
        // Moves the looper clock forward by ms and runs every task due in that span, so timers and
        // ticks fire in order.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static String text(PlayerActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits for the once-a-second progress tick to show the expected text. */
    static void waitText(PlayerActivity a, int id, String expected) throws Exception {
        // The final assert repeats the check so a timeout fails with the expected and actual text.
        TestSupport.waitFor(() -> expected.equals(text(a, id)), 8000);
        assertEquals(expected, text(a, id));
    }

    static void click(PlayerActivity a, int id) {
        // performClick returns true only when a click listener ran, so a view without a listener
        // fails here.
        assertTrue(a.findViewById(id).performClick());
        // Idling runs what the click posted before the caller checks views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int imageRes(PlayerActivity a, int id) {
        // The shadow reports which resource id the current drawable was loaded from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static boolean shown(PlayerActivity a, int id) {
        // INVISIBLE and GONE both count as not shown.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void touch(PlayerActivity a, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (x, y) with down time and event time both set to now and no
        // meta state.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    static void drag(PlayerActivity a, float x, float y, float dx, float dy) {
        // Down, a move halfway, a move to the end, then up; drag(a, 100, 300, 50, 0) sends x =
        // 100, 125, 150 and 150.
        touch(a, MotionEvent.ACTION_DOWN, x, y);
        touch(a, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(a, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(a, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Two fingers about (cx, cy), d apart along the diagonal, moving to each of the spreads. */
    static void pinch(PlayerActivity a, float cx, float cy, float... spreads) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // Pointer 0 keeps the default id 0, so the two pointers have ids 0 and 1.
        props[1].id = 1;
        int[] actions = new int[spreads.length + 2];
        actions[0] = MotionEvent.ACTION_DOWN;
        // The second pointer goes down with its index 1 shifted into the action's pointer-index
        // bits.
        actions[1] = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        for (int i = 2; i < actions.length; i++) actions[i] = MotionEvent.ACTION_MOVE;
        for (int i = 0; i < actions.length; i++) {
            // The down and pointer-down events use the first spread and each move i uses spreads[i
            // - 2]; spreads 200, 300, 450 give half-distances 100, 100, 100, 150 and 225.
            float d = spreads[Math.max(0, i - 2)] / 2;
            MotionEvent.PointerCoords p0 = new MotionEvent.PointerCoords(), p1 = new MotionEvent.PointerCoords();
            // The fingers sit at (cx - d, cy - d) and (cx + d, cy + d), so both x and y differ by
            // the full spread.
            p0.x = cx - d; p0.y = cy - d; p1.x = cx + d; p1.y = cy + d;
            // The first event carries only pointer 0; every later one carries both.
            int n = i == 0 ? 1 : 2;
            // Events are 10 ms apart, all sharing down time t; meta state, button state, device,
            // edge flags, source and flags are 0, precision 1.
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, actions[i], n, props, new MotionEvent.PointerCoords[]{p0, p1}, 0, 0, 1, 1, 0, 0, 0, 0);
            a.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so this makes the test fail here instead of
        // acting on a hidden dialog.
        assertTrue(d.isShowing());
        return d;
    }

    static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    static Point screen(PlayerActivity a) {
        Point p = new Point();
        // getRealSize gives the whole display, so tests compare layout sizes against full-screen
        // pixels.
        a.getWindowManager().getDefaultDisplay().getRealSize(p);
        return p;
    }

    static View videoView(PlayerActivity a) {
        // The video view is the first child of the surface container; size checks read its layout
        // params.
        return ((ViewGroup) a.findViewById(R.id.player_rl_surface)).getChildAt(0);
    }

    // ---- one test per job ----

    @Test
    public void play_viewIntentShowsTitleDurationAndRunningTime() throws Exception {
        File f = clip("holiday.y4m");
        // A VIEW intent with a file Uri instead of the path extra; the title shows the name
        // without its extension.
        PlayerActivity a = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f), app, PlayerActivity.class));
        assertEquals("holiday", text(a, R.id.player_tv_title));
        assertEquals("1:00", text(a, R.id.player_tv_total));
        play(3000);
        waitText(a, R.id.player_tv_current, "0:03");
        assertTrue(FFMpegPlayer.getInstance().isPlaying());
    }

    @Test
    public void controls_playPauseTapAutoHideNextPreviousClose() throws Exception {
        // Both clips are recorded so next and previous have a second file in the folder.
        File first = index(clip("a.y4m"));
        index(clip("b.y4m"));
        PlayerActivity a = open(first);

        // The file starts playing on open, so the first click pauses it and shows the play icon.
        click(a, R.id.player_iv_button_play);
        assertFalse(FFMpegPlayer.getInstance().isPlaying());
        assertEquals(R.drawable.btn_play_selector, imageRes(a, R.id.player_iv_button_play));
        click(a, R.id.player_iv_button_play);
        assertTrue(FFMpegPlayer.getInstance().isPlaying());
        assertEquals(R.drawable.btn_pause_selector, imageRes(a, R.id.player_iv_button_play));

        play(3000); // the clicks restarted the hide timer
        assertFalse(shown(a, R.id.player_rl_top_buttons));
        touch(a, MotionEvent.ACTION_DOWN, 100, 200);
        touch(a, MotionEvent.ACTION_UP, 100, 200);
        assertTrue(shown(a, R.id.player_rl_top_buttons));
        assertTrue(shown(a, R.id.player_rl_bottom_buttons));
        assertTrue(shown(a, R.id.player_rl_duration));
        // Three seconds without input hide the controls again.
        play(3000);
        assertFalse(shown(a, R.id.player_rl_top_buttons));
        assertFalse(shown(a, R.id.player_rl_bottom_buttons));

        SeekBar bar = a.findViewById(R.id.player_sb_position);
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f;
        // Down, move and up go straight to the seek bar, 5 px apart around its middle, all with
        // the same timestamp.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(e);
            x += 5;
        }
        int target = bar.getProgress();
        // The middle of a 60000 ms bar lands between 20 s and 40 s.
        assertTrue(target > 20000 && target < 40000);
        // The current-time label follows the bar at once, before the engine seeks.
        assertEquals(VideoUtils.formatDuration(target), text(a, R.id.player_tv_current));
        play(200);
        assertEquals(target, FFMpegPlayer.getInstance().getCurrentPosition(), 1200);
        assertTrue(FFMpegPlayer.getInstance().isPlaying());

        click(a, R.id.player_iv_button_forward);
        assertEquals("b", text(a, R.id.player_tv_title));
        play(300);
        assertEquals(60000, FFMpegPlayer.getInstance().getDuration());
        // Forward on the last file of the folder keeps playing it.
        click(a, R.id.player_iv_button_forward); // past the last file: stays
        assertEquals("b", text(a, R.id.player_tv_title));
        click(a, R.id.player_iv_button_backward);
        assertEquals("a", text(a, R.id.player_tv_title));
        play(300);
        assertTrue(FFMpegPlayer.getInstance().isPlaying());

        click(a, R.id.player_iv_button_finish);
        play(100);
        assertTrue(a.isFinishing());
    }

    @Test
    public void gestures_seekVolumeBrightnessAndPinch() throws Exception {
        PlayerActivity a = open(clip("g.y4m"));
        play(10000);
        drag(a, 100, 300, 50, 0); // 50 px right: +5 s
        assertTrue(shown(a, R.id.player_rl_info_seek));
        assertEquals("[+0:05]", text(a, R.id.player_tv_seek_range));
        // 10 s played plus the 5 s from the drag gives 0:15.
        assertEquals("0:15", text(a, R.id.player_tv_seek_position));
        play(200);
        assertEquals(15000, FFMpegPlayer.getInstance().getCurrentPosition(), 300);
        assertTrue(FFMpegPlayer.getInstance().isPlaying());

        Point screen = screen(a);
        // Gesture distances scale with the shorter screen side, so the test works on either
        // orientation.
        int side = Math.min(screen.x, screen.y);
        AudioManager audio = (AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Pixels per volume step; with a side of 480 and a maximum of 15 a step is 32 px, so the
        // drag goes up 64 px.
        int step = side / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        drag(a, screen.x * 0.8f, 300, 0, -2 * step); // right half, up two steps
        assertEquals(volume + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(String.valueOf(volume + 2), text(a, R.id.player_tv_volume));
        assertTrue(shown(a, R.id.player_rl_info_volume));

        float brightness = a.getWindow().getAttributes().screenBrightness;
        // side / 100 is integer division, so 20 of those hundredths move the brightness by 0.2.
        drag(a, screen.x * 0.2f, 300, 0, -20 * (side / 100)); // left half, 0.01 per hundredth of the side: +0.2
        assertEquals(brightness + 0.2f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        // The label is the brightness times 15, rounded; a brightness of 0.7 would show 11.
        assertEquals(String.valueOf(Math.round((brightness + 0.2f) * 15)), text(a, R.id.player_tv_brightness));
        assertTrue(shown(a, R.id.player_rl_info_brightness));
        assertEquals(volume + 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC)); // the left half leaves the volume

        int width = videoView(a).getLayoutParams().width;
        pinch(a, screen.x / 2f, screen.y / 2f, 200, 300, 450); // spread 1.5 times once under way
        // The factor 1.5 is 450 / 300, so the 300 spread counts as the start of the pinch, not the
        // 200 of the first events.
        assertEquals((int) (width * 1.5f), videoView(a).getLayoutParams().width);
    }

    @Test
    public void speed_stepsWithinBoundsAppliedSavedAndRestored() throws Exception {
        File f = clip("s.y4m");
        PlayerActivity a = openFromList(f);
        // Speed starts at 1.0x and each click changes it by 0.1.
        assertEquals("1.0x", text(a, R.id.player_tv_playback_speed));
        click(a, R.id.player_iv_button_speed_up);
        assertEquals("1.1x", text(a, R.id.player_tv_playback_speed));
        int before = FFMpegPlayer.getInstance().getCurrentPosition();
        play(1000);
        // At 1.1x, 1000 ms of play moves the position 1100 ms, within 2 ms.
        assertEquals(before + 1100, FFMpegPlayer.getInstance().getCurrentPosition(), 2);
        // The speed is saved to the record as soon as it changes, not only on leaving.
        assertEquals(1.1f, record(f).getPlaybackSpeed(), 0.001f);

        // Twenty steps down from 1.1x would go far below 0.5x; the label stops at the lower bound.
        for (int i = 0; i < 20; i++) click(a, R.id.player_iv_button_speed_down);
        assertEquals("0.5x", text(a, R.id.player_tv_playback_speed));
        // Twenty steps up from 0.5x would reach 2.5x; the label stops at 2.0x.
        for (int i = 0; i < 20; i++) click(a, R.id.player_iv_button_speed_up);
        assertEquals("2.0x", text(a, R.id.player_tv_playback_speed));
        click(a, R.id.player_iv_button_speed_down);
        assertEquals("1.9x", text(a, R.id.player_tv_playback_speed));
        a.onBackPressed();

        // Opened by path alone, the file takes its 1.9x speed from the record.
        PlayerActivity again = open(f);
        assertEquals("1.9x", text(again, R.id.player_tv_playback_speed));
        before = FFMpegPlayer.getInstance().getCurrentPosition();
        play(1000);
        assertEquals(before + 1900, FFMpegPlayer.getInstance().getCurrentPosition(), 2);
    }

    @Test
    @Config(application = DecoderDevice.class)
    public void decoderSwitch_hwToSwAndBackKeepsPosition() throws Exception {
        File f = index(clip("d.y4m"));
        MediaFileData r = record(f); // the probe of a file with one AAC track
        r.setAudioCodecs(new String[]{"aac"});
        // Index 1 stands for the AAC track in the player's track list.
        r.setAudioIndexes(new int[]{1});
        MediaDatabase.getInstance().addMediaFile(r);
        platformKnows(f, 60000);

        PlayerActivity a = open(f);
        // One platform player means the file started on the hardware engine.
        assertEquals(1, platformPlayers.size());
        play(5000);
        assertTrue(shown(a, R.id.player_iv_button_decoder_change));
        click(a, R.id.player_iv_button_decoder_change);
        assertEquals("The current decoder is HW. Switch to the other decoder?", dialogText(android.R.id.message));
        // Confirming moves playback to FFmpeg at the current position.
        dialog().findViewById(android.R.id.button1).performClick();
        play(1000);
        assertTrue(FFMpegPlayer.getInstance().isPlaying());
        waitText(a, R.id.player_tv_current, "0:05");

        click(a, R.id.player_iv_button_decoder_change);
        assertEquals("The current decoder is SW. Switch to the other decoder?", dialogText(android.R.id.message));
        dialog().findViewById(android.R.id.button2).performClick(); // cancel: plays on
        assertTrue(FFMpegPlayer.getInstance().isPlaying());
        play(2000);
        click(a, R.id.player_iv_button_decoder_change);
        // Switching back creates a second platform player instead of reusing the first.
        dialog().findViewById(android.R.id.button1).performClick();
        play(1000);
        assertEquals(2, platformPlayers.size());
        assertTrue(platformPlayers.get(1).isReallyPlaying());
        // The platform player picks up where FFmpeg was, about two seconds past the 0:05 at which
        // FFmpeg took over.
        assertEquals(7000, platformPlayers.get(1).getCurrentPositionRaw(), 100);
        assertEquals("0:07", text(a, R.id.player_tv_current));
    }
}
