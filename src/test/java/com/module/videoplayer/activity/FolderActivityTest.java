/*
 * Drives the folder list activity, which the launcher intent resolves to, against YUV4MPEG2 clips
 * written into the Movies folder of external storage. Before each test the database singleton is
 * reset and storage is mounted. One test follows a user from launch through the background scan to
 * a list of two clips, with the text file left out. It checks the probed duration and thumbnail,
 * that a tap starts the player with the clip's path, and that a search sent from the menu's dialog
 * starts the results activity. The other test checks that no rows appear until both storage
 * permissions are granted. The package-private static helpers let the main looper and its clock
 * run while waiting, and produce taps or long presses on list rows.
 */
package com.module.videoplayer.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.krjesh.mxvideoplayer.R;
import com.module.videoplayer.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSearchManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {
    /**
     * The Movies folder under external storage, set again by setUp for each test.
     */
    private File movies;

    @Before
    public void setUp() throws Exception {
        // Must come before any activity is built, so the database is opened on this test's
        // Application.
        TestSupport.resetDatabase();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        movies = new File(Environment.getExternalStorageDirectory(), "Movies");
    }

    @Test
    @Config(shadows = SystemSearchables.class)
    public void launcherScansStorageListsVideosTapPlaysMenuSearches() throws Exception {
        // 75 frames at 25 fps make 3 seconds, which the row shows as "0:03".
        File b = TestSupport.y4m(movies, "b.y4m", 16, 16, 75, 25);
        // Although this clip sits in a subfolder, the expected list shows it by its file name next
        // to b.y4m.
        TestSupport.y4m(new File(movies, "Trip"), "A.y4m", 16, 16, 3, 25);
        new File(movies, "notes.txt").createNewFile();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        assertEquals(FolderActivity.class.getName(), app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(FolderActivity.class, launch).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.folder_rv_contents);
        // Exactly two rows are expected: the two clips, and not notes.txt.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2, 10000);
        assertEquals(Arrays.asList("A.y4m", "b.y4m"), names(list));
        // The probe's duration and the thumbnail come in from the launcher's tasks.
        waitRows(list, () -> "0:03".equals(rowText(list, 1, R.id.mediafile_tv_duration)));
        assertEquals("0:03", rowText(list, 1, R.id.mediafile_tv_duration));
        // Row 1 is b.y4m according to the names checked above, so this is the 3-second clip's row.
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.mediafile_iv_thumbnail)).getDrawable());

        // Taps row 1, so the started intent must carry the path of b.y4m.
        tap(list, 1);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(b.getAbsolutePath(), play.getStringExtra("KEYS_INTENT_VIDEO_PATH"));

        // The search item opens the search dialog; a query sent from it starts the search results.
        shadowOf(activity).clickMenuItem(1);
        // The SearchView is found by walking the dialog's view tree. setQuery with submit set to
        // true sends the query as if the user pressed search. The dialog depends on the
        // SystemSearchables shadow configured on this test.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), SearchView.class).setQuery("b", true);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("b", search.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void withoutPermissionAsksAndScansOnlyOnceGranted() throws Exception {
        TestSupport.y4m(movies, "clip.y4m", 16, 16, 3, 25);
        // No permissions are granted in this test, so setting up the activity leads to a
        // permission request.
        FolderActivity activity = Robolectric.buildActivity(FolderActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.folder_rv_contents);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // The condition never holds, so this just runs the looper for 300 ms, which gives a scan
        // time to fill rows if one had started.
        TestSupport.waitFor(() -> false, 300);
        assertEquals(0, list.getAdapter().getItemCount());

        // Only one of the two permissions is granted, so the list must stay empty.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        TestSupport.waitFor(() -> false, 300);
        assertEquals(0, list.getAdapter().getItemCount());

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1, 10000);
        assertEquals(Arrays.asList("clip.y4m"), names(list));
    }

    /** The system's search service, which Robolectric leaves out: finds the searchable an activity's manifest names. */
    @Implements(SearchManager.class)
    public static class SystemSearchables extends ShadowSearchManager {
        @Implementation
        protected SearchableInfo getSearchableInfo(ComponentName asked) {
            try {
                Context app = RuntimeEnvironment.getApplication();
                PackageManager pm = app.getPackageManager();
                String name = pm.getActivityInfo(asked, PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
                ActivityInfo info = pm.getActivityInfo(new ComponentName(app, name), PackageManager.GET_META_DATA);
                return (SearchableInfo) SearchableInfo.class.getMethod("getActivityMetaData", Context.class, ActivityInfo.class, int.class).invoke(null, app, info, 0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * As a user does: starts the launcher, waits until every row shows its probed duration, taps
     * the row of the video and gives the intent of the player it starts.
     */
    static Intent tapInLauncher(File video) throws Exception {
        // Built without an intent, so the scan starts from the default launch.
        ActivityController<FolderActivity> launcher = Robolectric.buildActivity(FolderActivity.class).setup();
        RecyclerView list = (RecyclerView) launcher.get().findViewById(R.id.folder_rv_contents);
        // A row still showing "0:00" counts as not yet probed, and an empty list also keeps
        // waiting. waitRows gives up quietly after 10 s.
        waitRows(list, () -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if ("0:00".equals(rowText(list, i, R.id.mediafile_tv_duration))) return false;
            }
            return list.getChildCount() > 0;
        });
        tap(list, names(list).indexOf(video.getName()));
        Intent player = shadowOf(launcher.get()).getNextStartedActivity();
        // The launcher is torn down through pause, stop and destroy after the started intent has
        // been taken from it.
        launcher.pause().stop().destroy();
        return player;
    }

    /** Lets the launcher's tasks run, and the clock move for their delayed messages, until done holds. */
    static void waitRows(RecyclerView list, Callable<Boolean> done) throws Exception {
        TestSupport.waitFor(() -> {
            // Each check also advances the looper clock by 50 ms, besides waitFor's real 20 ms
            // sleeps, so messages that the tasks post with a delay get delivered. The whole wait
            // is capped at 10 s of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.call();
        }, 10000);
    }

    static String rowText(RecyclerView list, int row, int id) {
        // row is an index among the attached children, not an adapter position.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The names the rows show, after the pending redraws ran. */
    static List<String> names(RecyclerView list) {
        // Advancing the clock by one second lets pending redraws and delayed messages run before
        // the text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.mediafile_tv_name)).getText().toString());
        }
        return names;
    }

    /**
     * Searches depth first, where the view itself counts, and returns the first match in child
     * order, or null.
     */
    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger down and up on a row, held for holdMs (long press when over the long-press timeout). */
    static void touch(RecyclerView list, int row, long holdMs) {
        View child = list.getChildAt(row);
        // The centre of the row in the list's own coordinates, because a child's left and top are
        // measured from its parent.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // The up event below reuses this down time, so both events form one gesture. Whether it
        // counts as a tap or a long press depends on how far the looper clock moves between them.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // After the finger lifts, one second passes so the click or long-click posted by the row
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void tap(RecyclerView list, int row) {
        // A 10 ms hold is far below the long-press timeout, so the gesture counts as a plain tap.
        touch(list, row, 10);
    }
}
