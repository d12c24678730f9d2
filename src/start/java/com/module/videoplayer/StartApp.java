/*
 * Runs the app under Robolectric the way a user starts it and records what appears. Files from the
 * folder named by the videos property are copied into mounted external storage, both storage
 * permissions are granted, and the activity that resolves for the launcher intent is built and set
 * up. Two polling loops then drive the main looper: the first runs until the list has an adapter
 * with at least one item, and the second runs until the rows' text has stayed the same for 1.5 s.
 * The row text is then printed, and the decor view is drawn into a 720x1280 bitmap that is saved
 * as a PNG.
 */
package com.module.videoplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, as a user starts it. Puts the files of
 * -Dvideos=FOLDER into the device's (mounted) external storage, grants the storage permission, starts the
 * launcher activity, lets its scan finish, prints the list and writes -Dscreen=PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Set before the storage directory is resolved and the activity is started, so both of
        // them see mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without -Dvideos the working directory is used. listFiles returns null when the path is
        // not a readable directory, and the null check below covers that case.
        File videos = new File(System.getProperty("videos", "."));
        File storage = new File(Environment.getExternalStorageDirectory(), "Movies");
        storage.mkdirs();
        File[] files = videos.listFiles();
        if (files != null) {
            for (File f : files) {
                // Only plain files are copied; subfolders are skipped. Files.copy without options
                // throws FileAlreadyExistsException when a file of that name is already in the
                // target.
                if (f.isFile()) Files.copy(f.toPath(), new File(storage, f.getName()).toPath());
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the permission checks it makes while starting
        // up already pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // Takes the first activity that matches. If nothing resolves for the launcher intent,
        // get(0) throws IndexOutOfBoundsException.
        Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, postCreate, resume and visible in one
        // call.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        RecyclerView list = findList(root);
        // Ends after 100 rounds (about 10 s) or as soon as an adapter reports an item. findList
        // runs again each round because the list may be added to the view tree later.
        for (int i = 0; i < 100 && (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            list = findList(root);
        }
        // The rows' durations and thumbnails come in from the launcher's background tasks: wait
        // until what the rows show has not changed for 1.5 s.
        String rows = "";
        long since = System.currentTimeMillis();
        // Each change in the text restarts the 1.5 s window. For example, if the last change comes
        // at 0.4 s, the loop ends at about 1.9 s. The 300-round cap still ends the wait after
        // roughly 30 s of rounds if the rows keep changing.
        for (int i = 0; i < 300 && System.currentTimeMillis() - since < 1500; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the tasks' messages are delayed
            String now = rows(root);
            if (!now.equals(rows)) {
                rows = now;
                since = System.currentTimeMillis();
            }
        }

        // The count shown is 0 when no list or no adapter was found.
        System.out.println("== " + activity.getTitle() + ": " + (list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount()) + " videos");
        System.out.print(rows);
        // The bitmap has the size used by rows(), so the drawing matches the last measure and
        // layout.
        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The default path is relative to the working directory. FileOutputStream throws if the
        // parent folder does not exist.
        File png = new File(System.getProperty("screen", "target/start.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen: " + png);
    }

    /** Lays the screen out at 720x1280 and gives the text of each row, one per line. */
    private static String rows(View root) {
        // Measuring and laying out at a fixed size makes the RecyclerView create and bind the rows
        // that fit. Only these attached children are read, so rows below the screen are not
        // listed.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        RecyclerView list = findList(root);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            // Each visible TextView adds its text followed by two spaces, and trim drops the last
            // pair. For example, a name "a.mp4" and a duration "0:03" give "a.mp4  0:03".
            rows.append(row.toString().trim()).append('\n');
        }
        return rows.toString();
    }

    /**
     * Searches depth first and returns the first RecyclerView in child order, which may be the
     * view itself, or null if there is none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void texts(View view, StringBuilder out) {
        // Text views that are invisible or gone add nothing. Recursion only continues into
        // ViewGroup containers.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append("  ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
