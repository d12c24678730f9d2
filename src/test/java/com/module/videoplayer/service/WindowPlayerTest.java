/*
 * Drives the floating window player end to end: the full PlayerActivity hands its position to
 * WindowPlayer through a started service intent, the window is found among the shadow
 * WindowManager's views, and the shared FFmpeg engine's position and playing state tell what the
 * window is doing. The main looper is moved by hand in 100 ms steps, so timed hiding, taps and
 * seeks run in a fixed order. Each test starts with an empty database, granted storage permissions
 * and a generated 120 s clip with a two-cue subtitle file beside it, and destroys the service at
 * the end.
 */
package com.module.videoplayer.service;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.TestSupport;
import com.module.videoplayer.activity.FolderActivity;
import com.module.videoplayer.activity.PlayerActivity;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.ffmpeg.FFMpegPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the floating window player, from the full player and back; its controls and pauses. */
@RunWith(RobolectricTestRunner.class)
public class WindowPlayerTest {
    private Application app;
    /**
     * Shared by all tests; clip.srt beside it holds a 0–20 s cue and a 20–110 s cue.
     */
    private File clip;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        // 120 s at one frame per second.
        clip = TestSupport.y4m(dir, "clip.y4m", 16, 16, 120, 1);
        // Same base name as the clip; the second cue is the one expected once playback passes 20
        // s.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "clip.srt"))) {
            out.write(("1\n00:00:00,000 --> 00:00:20,000\nEarly line\n\n"
                    + "2\n00:00:20,000 --> 00:01:50,000\nWindow line\n\n").getBytes("UTF-8"));
        }
    }

    /**
     * Steps main-looper time 100 ms at a time so tasks posted in one step run before the next; ms
     * rounds up to a multiple of 100, e.g. 150 gives 200 ms.
     */
    private static void advance(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    private static FFMpegPlayer engine() {
        // One engine instance serves the activity and the window, so a position carries from one
        // to the other.
        return FFMpegPlayer.getInstance();
    }

    private static ActivityController<PlayerActivity> playFor(Intent intent, long ms) throws Exception {
        // setup() runs create, start and resume; then up to 5 s for playback before ms of looper
        // time pass.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        TestSupport.waitFor(() -> engine().isPlaying(), 5000);
        advance(ms);
        return controller;
    }

    /** The floating window as the WindowManager shows it, or null. */
    private static View shownWindow() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        for (View view : views) {
            // The first view of this type is taken as the window; null once it has been removed.
            if (view instanceof wei.mark.standout.b.b) {
                return view;
            }
        }
        return null;
    }

    /** Creates the service from its started intent and lets the window start playing. */
    private ServiceController<WindowPlayer> runWindow(Intent start) throws Exception {
        // Fails early if the intent does not target WindowPlayer.
        assertEquals(WindowPlayer.class.getName(), start.getComponent().getClassName());
        ServiceController<WindowPlayer> service = Robolectric.buildService(WindowPlayer.class, start).create().startCommand(0, 1);
        // The player is created 100 ms after the window; the engine is shared, so its own video
        // view tells that it is the window's.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        final ViewGroup surface = shownWindow().findViewById(R.id.window_rl_surface);
        // Up to 5 s for the window's video view to appear and for playback to run.
        TestSupport.waitFor(() -> surface.getChildCount() > 0 && engine().isPlaying(), 5000);
        assertTrue(engine().isPlaying());
        return service;
    }

    /** The window as PlayerActivity hands it over, at position ms of the clip. */
    private ServiceController<WindowPlayer> windowAt(int ms) throws Exception {
        // The keys the full player passes on handover: path, FFmpeg flag, GL size, position in ms
        // and speed.
        Bundle bundle = new Bundle();
        bundle.putString("KEYS_INTENT_VIDEO_PATH", clip.getAbsolutePath());
        bundle.putBoolean("KEYS_INTENT_FFMPEG_PLAYER", true);
        bundle.putInt("KEYS_INTENT_GL_WIDTH", 320);
        bundle.putInt("KEYS_INTENT_GL_HEIGHT", 320);
        bundle.putInt("KEYS_INTENT_PLAYED_POSITION", ms);
        bundle.putFloat("KEYS_INTENT_PLAYBACK_SPEED", 1.0f);
        // Only records a started service; runWindow builds the service from that intent.
        WindowPlayer.startPlayer(app, bundle);
        return runWindow(shadowOf(app).getNextStartedService());
    }

    private static void touch(View window, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A single tap in the middle of the window (confirmed after the double-tap timeout). */
    private static void tap(View window) {
        touch(window, MotionEvent.ACTION_DOWN, window.getWidth() / 2f, window.getHeight() / 2f);
        touch(window, MotionEvent.ACTION_UP, window.getWidth() / 2f, window.getHeight() / 2f);
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
    }

    @Test
    public void floatsFromPlayerMenuAndExpandsBackAtSamePosition() throws Exception {
        Intent open = new Intent(app, PlayerActivity.class).putExtra("KEYS_INTENT_VIDEO_PATH", clip.getAbsolutePath());
        // 21 s of play puts the position past the 20 s cue boundary.
        ActivityController<PlayerActivity> player = playFor(open, 21000);
        int before = engine().getCurrentPosition();
        assertTrue("playing past 20 s: " + before, before >= 20000);

        // Option menu, third entry: without the overlay permission a dialog leads to the settings.
        ShadowSettings.setCanDrawOverlays(false);
        player.get().findViewById(R.id.player_iv_button_option).performClick();
        ListView items = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.popup_lv_menu);
        // Third entry of the option menu, position 2.
        items.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(android.R.id.button1).performClick();
        // The dialog's positive button opens the overlay settings screen for a result.
        Intent settings = shadowOf(player.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // No window is started while overlays are not allowed.
        assertNull(shadowOf(app).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // Returning with the permission granted lets the player hand over; after 400 ms it is
        // finishing and a WindowPlayer start is queued.
        shadowOf(player.get()).receiveResult(settings, Activity.RESULT_OK, null);
        advance(400);
        assertTrue(player.get().isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        // Torn down before the service is built, so only the window drives the engine from here
        // on.
        player.pause().stop().destroy();

        ServiceController<WindowPlayer> service = runWindow(start);
        View window = shownWindow();
        assertNotNull(window);
        advance(1500);
        int floating = engine().getCurrentPosition();
        // Within 3 s of the handed position after 1.5 s of play.
        assertTrue("window plays on from " + before + ": " + floating, floating >= before && floating < before + 3000);
        final ViewGroup subtitles = window.findViewById(R.id.window_ll_subtitle);
        // Subtitles arrive asynchronously; up to 3 s for a non-empty line.
        TestSupport.waitFor(() -> subtitles.getChildCount() > 0 && ((TextView) subtitles.getChildAt(0)).getText().length() > 0, 3000);
        assertEquals(1, subtitles.getChildCount());
        // Past 20 s the second cue shows, and only one line.
        assertEquals("Window line", ((TextView) subtitles.getChildAt(0)).getText().toString());

        // The controls hide by themselves; a tap shows them, another hides them.
        View controls = window.findViewById(R.id.window_rl_duration);
        // After 3 s without input the controls hide themselves.
        advance(3000);
        assertEquals(View.GONE, controls.getVisibility());
        tap(window);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.window_rl_top_buttons).getVisibility());
        tap(window);
        assertEquals(View.GONE, controls.getVisibility());

        // Expand stops the service and opens FolderActivity with KEYS_INTENT_FROM 701.
        window.findViewById(R.id.window_iv_expand).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int expandedAt = engine().getCurrentPosition();
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        // Destroying the service removes the window from the WindowManager.
        assertNull(shownWindow());
        Intent folder = shadowOf(app).getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), folder.getComponent().getClassName());
        assertEquals(701, folder.getIntExtra("KEYS_INTENT_FROM", 0));

        FolderActivity list = Robolectric.buildActivity(FolderActivity.class, folder).setup().get();
        // Opened with 701, FolderActivity starts the full player for a result at once, with no
        // user action.
        Intent back = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), back.getComponent().getClassName());
        player = playFor(back, 500);
        int resumed = engine().getCurrentPosition();
        // The full player resumes within 2 s after the position at which the window was expanded.
        assertTrue("full player resumes at " + expandedAt + ": " + resumed, resumed >= expandedAt && resumed < expandedAt + 2000);
        player.pause().stop().destroy();
    }

    @Test
    public void noisyPausesAndExitSavesPositionAndOpensTheFolder() throws Exception {
        // A database row for the clip, so exit has a record to save the position in.
        MediaFileData record = new MediaFileData();
        record.setName(clip.getName());
        record.setFilePath(clip.getAbsolutePath());
        record.setFolderPath(clip.getParent());
        MediaDatabase.getInstance().addMediaFile(record);

        // Starts at 30 s, so 2 s of play puts the position near 32 s.
        ServiceController<WindowPlayer> service = windowAt(30000);
        advance(2000);
        // The headphone-unplug broadcast must pause playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(engine().isPlaying());
        int paused = engine().getCurrentPosition();
        // 30000 + 2000 ms, with 100 ms either way for looper stepping.
        assertTrue("" + paused, paused >= 31900 && paused <= 32100);
        advance(2000);
        // The position stays frozen while paused.
        assertEquals(paused, engine().getCurrentPosition());

        // Exit stops the service, saves the paused position to the record and opens the folder
        // with 702 and the clip's folder path.
        shownWindow().findViewById(R.id.window_iv_exit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getNextStoppedService());
        service.destroy();
        assertEquals(paused, MediaDatabase.getInstance().getMediaFiles().get(0).getPlayedPosition());

        Intent folder = shadowOf(app).getNextStartedActivity();
        assertEquals(702, folder.getIntExtra("KEYS_INTENT_FROM", 0));
        assertEquals(clip.getParent(), folder.getStringExtra("KEYS_INTENT_FOLDER_PATH"));
        FolderActivity list = Robolectric.buildActivity(FolderActivity.class, folder).setup().get();
        // The title is the folder's name, and its one item is the clip.
        assertEquals("Movies", list.getSupportActionBar().getTitle().toString());
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.folder_rv_contents)).getAdapter().getItemCount());
        // Unlike 701, 702 does not start the player by itself.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void seekBarDragSeeksThenResumesAndFocusLossPauses() throws Exception {
        ServiceController<WindowPlayer> service = windowAt(0);
        // The controls show for the first seconds of the window.
        advance(500);
        View window = shownWindow();
        // Controls are still shown half a second after start, so the bar can be touched.
        SeekBar seekBar = window.findViewById(R.id.window_sb_position);
        // The maximum equals the clip length in ms.
        assertEquals(120000, seekBar.getMax());
        int[] at = new int[2];
        seekBar.getLocationInWindow(at);
        // Touches go at the bar's vertical middle in window coordinates.
        float y = at[1] + seekBar.getHeight() / 2f;

        touch(window, MotionEvent.ACTION_DOWN, at[0] + seekBar.getWidth() / 2f, y);
        // Pressing the bar pauses playback for the drag.
        assertFalse("paused while dragging", engine().isPlaying());
        touch(window, MotionEvent.ACTION_MOVE, at[0] + seekBar.getWidth() * 3 / 4f, y);
        touch(window, MotionEvent.ACTION_UP, at[0] + seekBar.getWidth() * 3 / 4f, y);
        // Three quarters of 120000 is 90000; the 70000–110000 range allows for the bar's padding.
        int target = seekBar.getProgress();
        assertTrue("" + target, target > 70000 && target < 110000);
        // 150 ms after release the engine has seeked and resumed, within 1 s past the target.
        shadowOf(Looper.getMainLooper()).idleFor(150, TimeUnit.MILLISECONDS);
        assertTrue("resumed after the drag", engine().isPlaying());
        int position = engine().getCurrentPosition();
        assertTrue(target + " / " + position, position >= target && position < target + 1000);

        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Ducking keeps playback running.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(engine().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT); // a call: back after it
        assertFalse(engine().isPlaying());
        // Focus coming back after a transient loss resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(engine().isPlaying());
        // A permanent loss pauses playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(engine().isPlaying());
        service.destroy();
    }
}
