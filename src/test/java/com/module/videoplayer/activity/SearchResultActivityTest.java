/*
 * Robolectric tests of the search results screen and the tasks that feed it. MediaStoreScanner
 * fills the database from the Movies folder, and each test then starts SearchResultActivity with a
 * search query or a file path. The tests check the list, choose mode, delete, the info dialogs and
 * the hidden-folder filter against disk, the database and the shadow content resolver. Every
 * activity started is kept in started, so tearDown can destroy it and wait for its executor. The
 * waits on thumbnails and codec fields show that this executor runs background work. ThumbnailTask
 * is also run directly to check the PNG it writes.
 */
package com.module.videoplayer.activity;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.TestSupport;
import com.module.videoplayer.config.AppConstants;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.log.MediaStoreScanner;
import com.module.videoplayer.log.MediaStoreUtils;
import com.module.videoplayer.log.VideoUtils;
import com.module.videoplayer.task.ThumbnailTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.module.videoplayer.activity.FolderActivityTest.names;
import static com.module.videoplayer.activity.FolderActivityTest.tap;
import static com.module.videoplayer.activity.FolderActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchResultActivityTest {
    /**
     * Every controller built by start, kept in order; tearDown walks the list, and newIntent uses
     * the last entry.
     */
    private final List<ActivityController<SearchResultActivity>> started = new ArrayList<>();
    private File movies;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetDatabase();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        movies = new File(Environment.getExternalStorageDirectory(), "Movies");
    }

    /** Background tasks of an activity must not outlive its test. */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<SearchResultActivity> c : started) {
            // The executor is read by reflection before destroy, so it can still be waited on
            // afterwards.
            ThreadPoolExecutor executor = ReflectionHelpers.getField(c.get(), "executor");
            c.pause().stop().destroy();
            // The wait gives up after 10 s per activity; a null field means there is nothing to
            // wait for.
            if (executor != null) executor.awaitTermination(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void searchListsMatchesSortedWithThumbnailsAndInfo() throws Exception {
        // At 25 fps, 50 frames give 2 s, 25 give 1 s and 5 give 0.2 s. The 0:02 for Beach day
        // below comes from this.
        TestSupport.y4m(movies, "Beach day.y4m", 16, 16, 50, 25);
        TestSupport.y4m(movies, "alpha beach.y4m", 16, 16, 25, 25);
        TestSupport.y4m(movies, "city.y4m", 16, 16, 5, 25);
        scan(movies);

        // "beach" matches both beach names whatever their case, and not city.
        SearchResultActivity activity = search("beach");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.searchresult_rv_contents);
        assertEquals("Search: beach", activity.getSupportActionBar().getTitle());
        File thumb = new File(AppConstants.thumbDir, "Beach day.png");
        // Waits up to 10 s for both thumbnails and both codec fields to be written in the
        // background.
        TestSupport.waitFor(() -> thumb.exists() && new File(AppConstants.thumbDir, "alpha beach.png").exists()
                && "rawvideo".equals(record(movies, "Beach day.y4m").getVideoCodec()) && "rawvideo".equals(record(movies, "alpha beach.y4m").getVideoCodec()), 10000);
        // Sorted by name without regard to case: alpha beach comes before Beach day.
        assertEquals(Arrays.asList("alpha beach.y4m", "Beach day.y4m"), names(list));

        // Child 1 is Beach day, the 2 s clip.
        View row = list.getChildAt(1);
        assertEquals("0:02", ((TextView) row.findViewById(R.id.mediafile_tv_duration)).getText().toString());
        assertEquals(VideoUtils.formatFileSize(new File(movies, "Beach day.y4m").length()), ((TextView) row.findViewById(R.id.mediafile_tv_size)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.mediafile_iv_thumbnail)).getDrawable());
        // The 16 x 16 frame gives a thumbnail 8 px wide.
        assertEquals(8, BitmapFactory.decodeFile(thumb.getAbsolutePath()).getWidth());

        // With no matches, the no-video text shows and the list is hidden.
        SearchResultActivity none = search("zzz");
        assertEquals(View.VISIBLE, none.findViewById(R.id.searchresult_tv_novideo).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.searchresult_rv_contents).getVisibility());
    }

    @Test
    public void chooseModeTogglesAndDeleteRemovesFromDiskDatabaseAndMediaStore() throws Exception {
        // Three 2-frame clips, all of which match "clip".
        for (String name : new String[]{"clip a.y4m", "clip b.y4m", "clip c.y4m"}) TestSupport.y4m(movies, name, 16, 16, 2, 25);
        scan(movies);
        SearchResultActivity activity = search("clip");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.searchresult_rv_contents);
        View buttons = activity.findViewById(R.id.searchresult_ll_buttons);
        assertEquals(View.GONE, buttons.getVisibility());

        // A 1000 ms touch on row 0 enters choose mode, checks that row and shows the button bar.
        touch(list, 0, 1000);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        View bar = activity.getSupportActionBar().getCustomView();
        assertEquals(Arrays.asList(true, false, false), checks(list));
        // In choose mode a tap toggles the row: row 0 goes off and row 1 on.
        tap(list, 0);
        tap(list, 1);
        assertEquals(Arrays.asList(false, true, false), checks(list));

        ((CheckBox) bar.findViewById(R.id.actionbar_cb_choose)).setChecked(true);
        // The action bar's choose-all box checks every row, and unchecking it clears them all
        // again.
        assertEquals(Arrays.asList(true, true, true), checks(list));
        ((CheckBox) bar.findViewById(R.id.actionbar_cb_choose)).setChecked(false);
        // Delete with nothing checked only shows a toast.
        activity.findViewById(R.id.searchresult_btn_option_delete).performClick();
        assertEquals("Choose a file first.", ShadowToast.getTextOfLatestToast());

        tap(list, 1);
        activity.findViewById(R.id.searchresult_btn_option_delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirm dialog names the single checked file.
        assertEquals("clip b.y4m", ((TextView) dialog.findViewById(android.R.id.text2)).getText().toString());
        // button1 is the positive button. Confirming removes the file, its database row and its
        // MediaStore entry.
        dialog.findViewById(android.R.id.button1).performClick();
        File b = new File(movies, "clip b.y4m");
        assertFalse(b.exists());
        // With no row left, the selection returns null rather than an empty list.
        assertNull(MediaDatabase.getInstance().getMediaFilesBySelection("DB_RECORD_FILEPATH = '" + b.getAbsolutePath() + "'"));
        // The first delete statement went to MediaStore with the file's absolute path as its
        // selection argument.
        ShadowContentResolver.DeleteStatement delete = shadowOf(activity.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.AUTHORITY, delete.getUri().getAuthority());
        assertEquals(Arrays.asList(b.getAbsolutePath()), Arrays.asList(delete.getSelectionArgs()));
        assertEquals(Arrays.asList("clip a.y4m", "clip c.y4m"), names(list));
        // No row is checked after the delete.
        assertEquals(Arrays.asList(false, false), checks(list));
        // Called with no paths it issues no statement, so the count stays at 1.
        MediaStoreUtils.deleteByPaths(activity); // no paths: nothing goes
        assertEquals(1, shadowOf(activity.getContentResolver()).getDeleteStatements().size());

        // Closing from the action bar leaves choose mode and hides the buttons.
        bar.findViewById(R.id.actionbar_iv_close).performClick();
        assertEquals(View.GONE, buttons.getVisibility());
    }

    @Test
    public void infoShowsOneFilesPropertiesOrCountAndTotalOfSeveral() throws Exception {
        // one.y4m is 32 x 16 with 60 frames at 30 fps, giving 2 s; two.y4m has 10 frames at 25
        // fps.
        File one = TestSupport.y4m(movies, "one.y4m", 32, 16, 60, 30);
        File two = TestSupport.y4m(movies, "two.y4m", 16, 16, 10, 25);
        scan(movies);
        // "o" matches both one and two.
        SearchResultActivity activity = search("o");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.searchresult_rv_contents);
        TestSupport.waitFor(() -> "rawvideo".equals(record(movies, "one.y4m").getVideoCodec()) && "rawvideo".equals(record(movies, "two.y4m").getVideoCodec()), 10000);
        names(list);

        // The long touch selects row 0 alone, so the info dialog shows that one file's properties.
        touch(list, 0, 1000);
        activity.findViewById(R.id.searchresult_btn_option_info).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title is the file name without its extension.
        assertEquals("one", text(dialog, android.R.id.title));
        assertEquals("one.y4m", text(dialog, R.id.infofile_tv_name_desc));
        assertEquals(movies.getAbsolutePath(), text(dialog, R.id.infofile_tv_location_desc));
        assertEquals(VideoUtils.formatFileSize(one.length()), text(dialog, R.id.infofile_tv_size_desc));
        // The modified date is Date.toString of the file's lastModified time.
        assertEquals(new java.util.Date(one.lastModified()).toString(), text(dialog, R.id.infofile_tv_modifieddate_desc));
        assertEquals("0:02", text(dialog, R.id.infofile_tv_length_desc));
        // The record's rawvideo codec is shown in upper case.
        assertEquals("RAWVIDEO", text(dialog, R.id.infofile_tv_videocodec_desc));
        assertEquals("32 x 16", text(dialog, R.id.infofile_tv_resolution_desc));
        // The frame rate is formatted with %f, for example 30.000000 in a plain locale.
        assertEquals(String.format("%f", 30f), text(dialog, R.id.infofile_tv_framerate_desc));
        // With no audio streams the count is 0 and the first audio table is hidden.
        assertEquals("Audio streams: 0", text(dialog, R.id.infofile_tv_audio));
        assertEquals(View.GONE, dialog.findViewById(R.id.infofile_tl_audio_1).getVisibility());
        dialog.findViewById(android.R.id.button1).performClick();

        // Checking row 1 makes two files checked, so the several-files dialog shows their count
        // and summed size.
        tap(list, 1);
        activity.findViewById(R.id.searchresult_btn_option_info).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("Properties", text(dialog, android.R.id.title));
        assertEquals("2 videos", text(dialog, R.id.infoseveral_tv_contains_desc));
        assertEquals(VideoUtils.formatFileSize(one.length() + two.length()), text(dialog, R.id.infoseveral_tv_totalsize_desc));
    }

    @Test
    public void infoListsUpToFourAudioStreams() throws Exception {
        File clip = TestSupport.y4m(movies, "dub.y4m", 16, 16, 2, 25);
        // The record is written directly, without scan or probe, with five audio streams in
        // parallel arrays.
        MediaFileData data = new MediaFileData();
        data.setName(clip.getName());
        data.setFilePath(clip.getAbsolutePath());
        data.setFolderPath(movies.getAbsolutePath());
        data.setVideoCodec("h264");
        data.setAudioIndexes(new int[]{1, 2, 3, 4, 5});
        data.setAudioCodecs(new String[]{"aac", "ac3", "mp3", "dts", "opus"});
        data.setAudioSampleRates(new int[]{48000, 44100, 32000, 22050, 8000});
        data.setAudioBitrates(new int[]{128000, 192000, 64000, 1536000, 32000});
        MediaDatabase.getInstance().addMediaFile(data);
        SearchResultActivity activity = search("dub");
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.searchresult_rv_contents);
        names(list);

        touch(list, 0, 1000);
        activity.findViewById(R.id.searchresult_btn_option_info).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // All five streams are counted, while table 2 shows the second stream's codec, rate and
        // bitrate.
        assertEquals("Audio streams: 5", text(dialog, R.id.infofile_tv_audio));
        assertEquals("AC3", text(dialog, R.id.infofile_tv_audiocodec_desc_2));
        assertEquals("44100Hz", text(dialog, R.id.infofile_tv_samplerate_desc_2));
        // 192000 is shown as 192.0 kbits/sec, a division by 1000.
        assertEquals(String.format("%.1f kbits/sec", 192f), text(dialog, R.id.infofile_tv_bitrate_desc_2));
        assertEquals("DTS", text(dialog, R.id.infofile_tv_audiocodec_desc_4));
        // Table 4 is shown for the fourth stream.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.infofile_tl_audio_4).getVisibility());
    }

    @Test
    public void searchFilterHiddenFoldersPathAndQuotes() throws Exception {
        // One match lies in the hidden .secret subfolder, and another name contains an apostrophe
        // that the query must cope with.
        TestSupport.y4m(new File(movies, ".secret"), "beach hidden.y4m", 16, 16, 2, 25);
        TestSupport.y4m(movies, "it's a beach.y4m", 16, 16, 2, 25);
        File other = TestSupport.y4m(movies, "beach too.y4m", 16, 16, 2, 25);
        // Hidden folders are shown during the scan so the .secret clip gets a record.
        showHidden(true);
        scan(movies);

        // With the preference off, search leaves the hidden record out; turned on again, it is
        // listed.
        showHidden(false);
        assertEquals(Arrays.asList("beach too.y4m", "it's a beach.y4m"), rows(search("beach")));
        // A query containing an apostrophe still matches.
        assertEquals(Arrays.asList("it's a beach.y4m"), rows(search("it's")));
        showHidden(true);
        assertEquals(Arrays.asList("beach hidden.y4m", "beach too.y4m", "it's a beach.y4m"), rows(search("beach")));

        // A path selects exactly that record.
        SearchResultActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
                .putExtra("KEYS_INTENT_VIDEO_PATH", other.getAbsolutePath()));
        // Given a KEYS_INTENT_VIDEO_PATH extra instead of a query, the title shows that file's
        // name.
        assertEquals("Search: beach too.y4m", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("beach too.y4m"), rows(activity));

        // A new search in the open screen takes over from the path, with its title and rows.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.searchresult_rv_contents);
        // newIntent goes to the controller of the activity just started, which is the last one in
        // started.
        started.get(started.size() - 1).newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "it's"));
        assertEquals("Search: it's", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("it's a beach.y4m"), names(list));
    }

    @Test
    public void thumbnailTaskWritesNamedPngScaledByShorterSide() throws Exception {
        // 1920 x 1080, one frame, with quotes in the name; the PNG is looked up as big clip.png,
        // without them.
        File clip = TestSupport.y4m(movies, "\"big\" clip.y4m", 1920, 1080, 1, 25);
        AtomicBoolean redraw = new AtomicBoolean();
        // The callback stores whether the last message's what was 300, the message this test waits
        // for after the thumbnail is written.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> redraw.getAndSet(msg.what == 300));
        new ThumbnailTask(clip.getAbsolutePath(), handler).run();
        Bitmap png = BitmapFactory.decodeFile(new File(AppConstants.thumbDir, "big clip.png").getAbsolutePath());
        // The shorter side, 1080, becomes 360 (a third), so the width is 1920 / 3 = 640.
        assertEquals(640, png.getWidth());
        assertEquals(360, png.getHeight());
        // One second of looper time lets the posted message be handled.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(redraw.get());

        File broken = new File(movies, "broken.mp4");
        // An empty .mp4 cannot be decoded, and no PNG may appear for it.
        broken.createNewFile();
        new ThumbnailTask(broken.getAbsolutePath(), handler).run();
        assertFalse(new File(AppConstants.thumbDir, "broken.png").exists());
    }

    private void showHidden(boolean show) {
        // commit() writes synchronously, so the next search already sees the preference.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_show_hidden_files", show).commit();
    }

    private static void scan(File dir) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // Scans the folder with 0 as the last argument; the callback marks the scan done.
        new MediaStoreScanner(RuntimeEnvironment.getApplication()).scan(() -> done.set(true), dir.getAbsolutePath(), 0);
        TestSupport.waitFor(done::get, 10000);
        // Fails the test if the scan did not finish within 10 s.
        assertTrue(done.get());
    }

    private static MediaFileData record(File dir, String name) {
        // Looks the record up by absolute path; callers need the row to exist.
        return MediaDatabase.getInstance().getMediaFilesBySelection("DB_RECORD_FILEPATH = '" + new File(dir, name).getAbsolutePath() + "'").get(0);
    }

    private SearchResultActivity search(String query) {
        return start(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    private SearchResultActivity start(Intent intent) {
        // setup() takes the activity through create to resume; the controller is kept for tearDown
        // and newIntent.
        ActivityController<SearchResultActivity> c = Robolectric.buildActivity(SearchResultActivity.class, intent).setup();
        started.add(c);
        return c.get();
    }

    /** The rows shown, which the first load (before any reload) already gave. */
    private static List<String> rows(SearchResultActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.searchresult_rv_contents);
        // The adapter count is read before names(list) runs, so the assert compares it with what
        // the first load gave.
        int first = list.getAdapter().getItemCount();
        List<String> names = names(list);
        assertEquals(first, names.size());
        return names;
    }

    private static List<Boolean> checks(RecyclerView list) {
        // One second of looper time lets the adapter rebind its rows before the boxes are read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        List<Boolean> checks = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.mediafile_cb_check);
            // Every visible row must show its check box, which the tests expect only in choose
            // mode.
            assertEquals(View.VISIBLE, box.getVisibility());
            checks.add(box.isChecked());
        }
        return checks;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
