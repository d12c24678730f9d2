package com.module.videoplayer;

import android.os.Looper;

import com.module.videoplayer.database.MediaDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: a fresh database per test, YUV4MPEG2 clips, and waiting for background work. */
public final class TestSupport {
    private TestSupport() {
    }

    /** MediaDatabase is a static singleton built on the first test's Application; each test gets its own. */
    public static void resetDatabase() throws Exception {
        // The field name must match MediaDatabase. A rename makes this throw NoSuchFieldException.
        Field instance = MediaDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Writes a YUV4MPEG2 clip whose frame i has luma i*10 (chroma 128). */
    public static File y4m(File dir, String name, int width, int height, int frames, int fps) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("YUV4MPEG2 W" + width + " H" + height + " F" + fps + ":1 Ip A1:1 C420jpeg\n").getBytes("US-ASCII"));
            // In 4:2:0 each of the two chroma planes is (w/2)*(h/2). For example, 16x16 gives 64 +
            // 64 = 128 bytes.
            byte[] chroma = new byte[(width / 2) * (height / 2) * 2];
            java.util.Arrays.fill(chroma, (byte) 128);
            for (int i = 0; i < frames; i++) {
                out.write("FRAME\n".getBytes("US-ASCII"));
                byte[] luma = new byte[width * height];
                // The byte cast wraps: frame 26 gives 260, which is written as 4.
                java.util.Arrays.fill(luma, (byte) (i * 10));
                out.write(luma);
                out.write(chroma);
            }
        }
        return file;
    }

    /** Lets background threads and the main looper run until done() holds or the time is up. */
    public static void waitFor(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The looper runs at least once, even when done already holds or millis is 0.
        shadowOf(Looper.getMainLooper()).idle();
        // On timeout this returns without failing, so callers assert afterwards.
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
