/*
 * Makes a PNG thumbnail for one video and saves it in the thumbnail folder under the video's base
 * name. It tries the platform extractor first and falls back to the native frame decoder, which is
 * scaled down by the shorter edge. The handler receives message 300 after 100 ms, but only when a
 * file was written. Failures are logged, and the stream is closed in finally.
 */
package com.module.videoplayer.task;

import android.graphics.Bitmap;
import android.os.Handler;

import com.module.videoplayer.config.AppConstants;
import com.module.videoplayer.ffmpeg.Thumbnail;
import com.module.videoplayer.log.AppContextHolder;
import com.module.videoplayer.log.PathUtils;
import com.module.videoplayer.log.VideoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ThumbnailTask implements Runnable {
    private String path = null;
    private Handler handler = null;

    public ThumbnailTask(String file_path, Handler hdler){
        path = file_path;
        handler = hdler;
    }

    public void run() {
        FileOutputStream out = null;

        try {
            Bitmap bitmap = VideoUtils.createThumbnail(AppContextHolder.getContext(), path);

            if(bitmap == null){
                Thumbnail thumb = new Thumbnail();
                int ret = thumb.open(path);

                // A negative open result means the native decoder cannot read the file. The bitmap
                // then stays null and only an error is logged.
                if(ret >= 0){
                    int bitmap_width = thumb.getWidth();
                    int bitmap_height = thumb.getHeight();
                    // Short edges up to 1000 keep the divisor at 2, so 720x480 becomes 360x240.
                    int scale = 2;
                    // The divisor follows the shorter edge: 1920x1080 has 1080, which is over
                    // 1000, so it is divided by 3 to give 640x360.
                    int shortSide = Math.min(bitmap_width, bitmap_height);

                    if(shortSide > 1500)
                        scale = 4;
                    else if(shortSide > 1000)
                        scale = 3;

                    bitmap_width /= scale;
                    bitmap_height /= scale;
                    // RGB_565 uses 2 bytes per pixel and has no alpha, which is enough for an
                    // opaque video frame.
                    bitmap = Bitmap.createBitmap(bitmap_width, bitmap_height, Bitmap.Config.RGB_565);

                    thumb.getFrame(bitmap, bitmap_width, bitmap_height);
                    // Release runs only on the path where open succeeded.
                    thumb.release();
                }
            }

            if(bitmap != null) {
                // Double quotes are removed from the name, and the extension becomes .png, so
                // "clip.mp4" is saved as "clip.png".
                String name = PathUtils.getFileNameWithoutExtension(path).replace("\"", "") + ".png";
                File f = new File(AppConstants.thumbDir, name);

                VideoUtils.logInfo("[RunnableThumbnail] F = " + f.getAbsolutePath());

                out = new FileOutputStream(f);

                // PNG is lossless, so Android ignores the quality value 90 here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();

                handler.sendEmptyMessageDelayed(300, 100);
            }else{
                VideoUtils.logError("[RunnableThumbnail] BITMAP NULL PATH = " + path);
            }
        }catch (Exception e) {
            VideoUtils.logError("[RunnableThumbnail][Exception] e = " + e);
        }finally {
            try{
                if (out != null)
                    out.close();
            }catch (IOException io) {
                VideoUtils.logError("[RunnableThumbnail][IOException] e = " + io);
            }
        }
    }
}
