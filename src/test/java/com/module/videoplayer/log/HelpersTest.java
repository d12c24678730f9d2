/*
 * Tests the static helpers of VideoUtils and PathUtils and the modes of FileScanFilter. It uses
 * fixed inputs and real files created under the application's cache directory, and the expected
 * strings pin the exact formats these helpers return.
 */
package com.module.videoplayer.log;


import android.os.Environment;

import com.module.videoplayer.data.MediaFileData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The helpers the screens call: VideoUtils, PathUtils, FileScanFilter. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void videoUtilsFormatsSizesAndDurations() {
        // Sizes step by 1024 with two decimals: 1536 / 1024 = 1.50 KB; below 1024 the unit is
        // "byte".
        assertEquals("512.00byte", VideoUtils.formatFileSize(512));
        assertEquals("1.50KB", VideoUtils.formatFileSize(1536));
        assertEquals("2.00MB", VideoUtils.formatFileSize(2L * 1024 * 1024));
        assertEquals("3.00GB", VideoUtils.formatFileSize(3L * 1024 * 1024 * 1024));
        // Durations are milliseconds cut to whole seconds: 65999 gives 65 s, "1:05"; 3725000 is
        // 3725 s, or 1 h 2 min 5 s, so the hours field appears only when there are hours.
        assertEquals("1:05", VideoUtils.formatDuration(65999));
        assertEquals("1:02:05", VideoUtils.formatDuration(3725000));
    }

    @Test
    public void videoUtilsSerialisesArraysAndReadsHiddenFolders() {
        String ints = VideoUtils.serializeInts(new int[]{3, -1, 42});
        // The round trip keeps order and negative values.
        assertArrayEquals(new int[]{3, -1, 42}, VideoUtils.deserializeInts(ints));
        assertArrayEquals(new int[]{0, 7}, VideoUtils.deserializeInts("xa_r_r_a_y7"));
        String[] names = {"eng", "kor"};
        assertArrayEquals(names, VideoUtils.deserializeStrings(VideoUtils.serializeStrings(names)));

        // A folder whose name starts with a dot makes the file hidden, but a dot-named file in an
        // ordinary folder is not hidden by this check.
        assertTrue(VideoUtils.isHiddenFile(new File("/sdcard/.secret/a.mp4")));
        assertFalse(VideoUtils.isHiddenFile(new File("/sdcard/movies/.a.mp4")));

        List<MediaFileData> files = new ArrayList<MediaFileData>();
        for (String name : new String[]{"b.mp4", "A.mp4", "c.mp4"}) {
            MediaFileData data = new MediaFileData();
            data.setName(name);
            files.add(data);
        }
        Collections.sort(files, new VideoUtils.MediaNameComparator());
        assertEquals("A.mp4", files.get(0).getName());
        assertEquals("c.mp4", files.get(2).getName());
        // The first storage returned is the primary external storage, which the shadow reports as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().getPath(), VideoUtils.getStorages().get(0).getPath());
    }

    @Test
    public void pathUtilsEdgeCases() {
        // The last dot suffix is dropped, but a name whose only dot is its first character is kept
        // whole.
        assertEquals("/a/clip", PathUtils.stripExtension("/a/clip.mp4"));
        assertEquals(".nomedia", PathUtils.stripExtension(".nomedia"));
        // Dots in a folder name are not taken as the file's extension.
        assertEquals("clip", PathUtils.getFileNameWithoutExtension("/a.b/clip.mkv"));
        assertEquals("clip", PathUtils.getFileNameWithoutExtension("/a.b/clip"));
        assertEquals("clip.mkv", PathUtils.getFileName("/x/clip.mkv"));
        assertEquals("x", PathUtils.getLastSegment("/a/x"));
        assertEquals("/a/b", PathUtils.getParentPath("/a/b/c.mp4"));
        // A path with one segment under the root gives itself as its parent.
        assertEquals("/x", PathUtils.getParentPath("/x"));
        // The extension comes back in lower case.
        assertEquals("mp4", PathUtils.getExtension("/a/Clip.MP4"));
        // With no dot the whole name comes back.
        assertEquals("README", PathUtils.getExtension("README"));
    }

    @Test
    public void fileScanFilterModes() throws Exception {
        // Real files are created so that accept can tell files from folders.
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "scan");
        File dir = new File(root, "movies");
        dir.mkdirs();
        File video = new File(dir, "Clip.MP4");
        File text = new File(dir, "notes.txt");
        File hidden = new File(dir, ".hidden.mp4");
        File data = new File(root, "Android/data");
        data.mkdirs();
        for (File f : new File[]{video, text, hidden}) f.createNewFile();
        HashMap<String, String> ext = new HashMap<String, String>();
        ext.put("mp4", "mp4");

        // Mode 0 accepts files whose extension, lowercased ("Clip.MP4" matches key "mp4"), is a
        // key in the map, and rejects folders, other extensions and dot-named files.
        FileScanFilter files = new FileScanFilter(RuntimeEnvironment.getApplication(), ext, 0);
        assertTrue(files.accept(video));
        assertFalse(files.accept(text));
        assertFalse(files.accept(dir));
        assertFalse(files.accept(hidden));
        // An empty extension map accepts no file at all.
        assertFalse(new FileScanFilter(RuntimeEnvironment.getApplication(), new HashMap<String, String>(), 0).accept(video));

        // Mode 1 accepts folders, rejects files and rejects the Android/data folder.
        FileScanFilter folders = new FileScanFilter(RuntimeEnvironment.getApplication(), ext, 1);
        assertTrue(folders.accept(dir));
        assertFalse(folders.accept(video));
        assertFalse(folders.accept(data));
        // Mode 2 rejects the same folder that mode 1 accepts.
        assertFalse(new FileScanFilter(RuntimeEnvironment.getApplication(), ext, 2).accept(dir));
    }
}
