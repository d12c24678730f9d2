/*
 * Exercises MediaStoreScanner's two ways of filling the media database: a directory walk started
 * by scan, which runs on a background thread and reports completion through a callback, and
 * scanMediaStore, which reads videos registered with the device's media store. Each test starts
 * from an emptied database and a mounted external storage whose Movies folder serves as root.
 * Results are checked by collecting every stored path, sorted, against a sorted expected list, so
 * database order does not matter. Hidden-file visibility is switched through a default shared
 * preference between scans.
 */
package com.module.videoplayer.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.module.videoplayer.TestSupport;
import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.thread.MediaScanThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MediaStoreScannerTest {
    private Context context;
    private File root;

    @Before
    public void setUp() throws Exception {
        // Empties the media database so each test's path list holds only what that test adds.
        TestSupport.resetDatabase();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        // Resolved only after the storage state is set to mounted above.
        root = new File(Environment.getExternalStorageDirectory(), "Movies");
    }

    @Test
    public void walkAddsVideosOfAllSubfoldersPerSettingsAndKeepsSavedPositions() throws Exception {
        // Only Clip.MP4 (upper-case extension) and deep/er/x.mkv, two levels down, are expected by
        // default; notes.txt is not a video, .secret is hidden, and Android/data stays out even
        // with hidden files shown.
        file(root, "Clip.MP4");
        file(root, "notes.txt");
        file(new File(root, "deep/er"), "x.mkv");
        file(new File(root, ".secret"), "h.mp4");
        file(new File(root, "Android/data/app"), "d.mp4");
        // Saved before the walk with only path and position set; the walk must keep 4321 and fill
        // in the name.
        MediaFileData saved = new MediaFileData();
        saved.setFilePath(new File(root, "Clip.MP4").getAbsolutePath());
        saved.setPlayedPosition(4321);
        MediaDatabase.getInstance().addMediaFile(saved);

        walk();
        assertEquals(list(root + "/Clip.MP4", root + "/deep/er/x.mkv"), paths());
        assertEquals(4321, record(root + "/Clip.MP4").getPlayedPosition());
        assertEquals("Clip.MP4", record(root + "/Clip.MP4").getName());

        // A second walk with hidden files shown adds .secret/h.mp4 and must still not reset the
        // saved position.
        showHidden(true);
        walk();
        assertEquals(list(root + "/.secret/h.mp4", root + "/Clip.MP4", root + "/deep/er/x.mkv"), paths());
        assertEquals(4321, record(root + "/Clip.MP4").getPlayedPosition());
    }

    @Test
    public void mediaStoreQueryAddsOnlyNewVisibleEntries() throws Exception {
        // Media store entries with durations 5000, 6000 and 7000 ms; b.mp4 lies in a hidden folder
        // and c.mp4 is already in the database with duration 1234.
        File a = stored("Movies/", "a.mp4", 5000);
        File hidden = stored("Movies/.secret/", "b.mp4", 6000);
        File known = stored("Movies/", "c.mp4", 7000);
        MediaFileData old = new MediaFileData();
        old.setFilePath(known.getAbsolutePath());
        old.setDuration(1234);
        MediaDatabase.getInstance().addMediaFile(old);

        AtomicInteger done = new AtomicInteger();
        // The count is read as soon as the call returns, with no waiting, so the callback has run
        // exactly once by then.
        new MediaStoreScanner(context).scanMediaStore(done::incrementAndGet, 0);
        assertEquals(1, done.get());
        assertEquals(list(a.getAbsolutePath(), known.getAbsolutePath()), paths());
        MediaFileData added = record(a.getAbsolutePath());
        assertEquals(a.getName(), added.getName());
        assertEquals(a.getParent(), added.getFolderPath());
        // The size is that of the file on disk: file() writes ten zero bytes per character of the
        // name, 50 bytes for a five-character name such as a.mp4.
        assertEquals(a.length(), added.getFileSize());
        assertEquals(5000, added.getDuration());
        // The existing record keeps its 1234 rather than the store's 7000, so known entries are
        // left as they are.
        assertEquals(1234, record(known.getAbsolutePath()).getDuration());

        showHidden(true);
        // A null callback is accepted; with hidden files shown the entry under .secret is now
        // added.
        new MediaStoreScanner(context).scanMediaStore(null, 0);
        assertEquals(list(a.getAbsolutePath(), hidden.getAbsolutePath(), known.getAbsolutePath()), paths());
    }

    @Test
    public void mediaStoreScanCancelsRunningWalk() throws Exception {
        file(root, "first.mp4");
        file(new File(root, "sub"), "second.mp4");
        MediaStoreScanner scanner = new MediaStoreScanner(context);
        AtomicInteger walked = new AtomicInteger();
        // Holding the database makes the walk wait at its first record.
        SQLiteDatabase db = MediaDatabase.getInstance().getWritableDb();
        // An open transaction on the shared writable database blocks the walk's first write until
        // it ends.
        db.beginTransaction();
        try {
            scanner.scan(walked::incrementAndGet, root.getAbsolutePath(), 0);
            // Waits up to 10 s until a MediaScanThread is parked in waitForConnection, so the
            // store scan starts while the walk is stuck on its first record.
            TestSupport.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey() instanceof MediaScanThread
                    && Arrays.stream(t.getValue()).anyMatch(f -> f.getMethodName().equals("waitForConnection"))), 10000);
            scanner.scanMediaStore(null, 0);
            // Committing and ending the transaction releases the walk; finally releases it even if
            // a step above throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The cancelled walk still reports completion once.
        TestSupport.waitFor(() -> walked.get() == 1, 5000);
        assertEquals(1, walked.get());
        // Only first.mp4, the record the walk was blocked on, is stored; sub/second.mp4 is never
        // reached.
        assertEquals(list(root + "/first.mp4"), paths());
    }

    /**
     * Runs one walk over root and waits up to 10 s for its completion callback, then checks it
     * fired exactly once.
     */
    private void walk() throws Exception {
        AtomicInteger done = new AtomicInteger();
        new MediaStoreScanner(context).scan(done::incrementAndGet, root.getAbsolutePath(), 0);
        TestSupport.waitFor(() -> done.get() == 1, 10000);
        assertEquals(1, done.get());
    }

    private void showHidden(boolean show) {
        // commit rather than apply, so the value is stored before the next scan reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_show_hidden_files", show).commit();
    }

    /** A video registered in the device's media store, with its file on disk. */
    private File stored(String relativePath, String name, long duration) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Video.Media.DURATION, duration);
        // The store assigns the DATA path from relative path and display name; a real file is then
        // written there so size checks see it.
        Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.Video.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File f = new File(c.getString(0));
            file(f.getParentFile(), f.getName());
            return f;
        }
    }

    /**
     * Creates any missing parent folders and writes name.length() * 10 zero bytes, e.g. 80 for
     * Clip.MP4; an existing file is overwritten.
     */
    private static File file(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[name.length() * 10]);
        }
        return f;
    }

    private static List<String> paths() {
        List<String> paths = new ArrayList<>();
        ArrayList<MediaFileData> all = MediaDatabase.getInstance().getMediaFiles();
        // A null from getMediaFiles is treated as an empty database.
        if (all != null) for (MediaFileData d : all) paths.add(d.getFilePath());
        Collections.sort(paths);
        return paths;
    }

    private static MediaFileData record(String path) {
        // Selects rows whose DB_RECORD_FILEPATH column equals path and returns the first.
        return MediaDatabase.getInstance().getMediaFilesBySelection("DB_RECORD_FILEPATH = '" + path + "'").get(0);
    }

    private static List<String> list(String... items) {
        List<String> l = new ArrayList<>(Arrays.asList(items));
        Collections.sort(l);
        return l;
    }
}
