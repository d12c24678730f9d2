// Stands in for the native FFmpeg decoder (not available here): the thumbnail maker. It reads only
// YUV4MPEG2 content (see Y4mFile) and draws its first frame; other content fails to open.
package com.module.videoplayer.ffmpeg;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Thumbnail {
    private Y4mFile media;

    /** Returns 0, or -1 when the file can't be read. */
    public int open(String path) {
        media = Y4mFile.open(path);
        return media != null ? 0 : -1;
    }

    public int getWidth() {
        return media != null ? media.width : 0;
    }

    public int getHeight() {
        return media != null ? media.height : 0;
    }

    /** Draws the first frame scaled to width x height into the bitmap (BT.601 YUV to RGB). */
    public void getFrame(Bitmap bitmap, int width, int height) {
        if (media == null) {
            return;
        }
        ByteBuffer y = ByteBuffer.allocate(media.lumaSize);
        ByteBuffer u = ByteBuffer.allocate(media.chromaSize);
        ByteBuffer v = ByteBuffer.allocate(media.chromaSize);
        media.readFrame(0, y, u, v);

        int chromaWidth = (media.width + 1) / 2;
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            int sy = row * media.height / height;
            for (int col = 0; col < width; col++) {
                int sx = col * media.width / width;
                int c = (sy / 2) * chromaWidth + sx / 2;
                int l = 298 * ((y.get(sy * media.width + sx) & 0xff) - 16) + 128;
                int cb = (u.get(c) & 0xff) - 128;
                int cr = (v.get(c) & 0xff) - 128;
                int r = clamp((l + 409 * cr) >> 8);
                int g = clamp((l - 100 * cb - 208 * cr) >> 8);
                int b = clamp((l + 516 * cb) >> 8);
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    public void release() {
        media = null;
    }
}
