/*
 * Probes one media file with the native content-info call and copies the stream details onto that
 * file's existing database record. This covers codecs, audio and subtitle tracks, duration,
 * bitrate, frame size and rate. The record is then written back and the handler receives message
 * 301 after 300 ms. If the database has no record for the path, nothing is written and no message
 * is sent.
 */
package com.module.videoplayer.task;

import android.os.Handler;

import com.module.videoplayer.data.MediaFileData;
import com.module.videoplayer.database.MediaDatabase;
import com.module.videoplayer.ffmpeg.ContentInfo;
import com.module.videoplayer.log.VideoUtils;

import java.util.ArrayList;

public class MediaInfoTask implements Runnable {
    private String path = null;
    private Handler handler = null;

    public MediaInfoTask(String file_path, Handler hdler){
        path = file_path;
        handler = hdler;
    }

    public void run() {
        // The native probe returns null when the file cannot be read as media, and that case only
        // logs.
        ContentInfo content_info = ContentInfo.native_get_content_info(path);

        if(content_info != null) {
            MediaDatabase media_database = MediaDatabase.getInstance();
            // Single quotes are doubled so the path stays inside the SQL literal and equals its
            // stored value.
            ArrayList<MediaFileData> datas = media_database.getMediaFilesBySelection("DB_RECORD_FILEPATH = '" + path.replace("'", "''") + "'");

            if(datas != null && datas.size() > 0){
                // The path is a filter, so only the first matching record is updated.
                MediaFileData media_file_data = datas.get(0);

                media_file_data.setRotate(content_info.getRotate());
                media_file_data.setVideoCodec(content_info.getVideoCodec());
                media_file_data.setVideoCodecLong(content_info.getVideoCodecLong());
                media_file_data.setAudioCodecs(content_info.getAudioCodec());
                media_file_data.setAudioCodecsLong(content_info.getAudioCodecLong());
                media_file_data.setAudioLangs(content_info.getAudioLang());
                media_file_data.setAudioIndexes(content_info.getAudioIndex());
                media_file_data.setAudioSampleRates(content_info.getAudioSamplerate());
                media_file_data.setAudioChannels(content_info.getAudioChannels());
                media_file_data.setAudioBitrates(content_info.getAudioBitrate());
                media_file_data.setSubtitleIndexes(content_info.getSubtitleIndex());
                media_file_data.setSubtitleLangs(content_info.getSubtitleLang());
                media_file_data.setSubtitleNames(content_info.getSubtitleName());
                media_file_data.setDuration((long) content_info.getDuration());
                // Setting the new tag to 0 marks the record as already probed. MediaScanThread
                // sets it to the scan's own tag when it first inserts a file.
                media_file_data.setNewTag(0);
                media_file_data.setBitrate(content_info.getVideoBitrate());
                media_file_data.setFrameWidth(content_info.getFrameWidth());
                media_file_data.setFrameHeight(content_info.getFrameHeight());
                media_file_data.setFrameRate(content_info.getFrameRate());
                // The same record object is written back, so the fields left untouched here keep
                // their stored values.
                media_database.addMediaFile(media_file_data);

                VideoUtils.logInfo("[MediaFileData] " + media_file_data.toString());

                // Sent only after the write, so the receiver can reload the database and see the
                // new details.
                handler.sendEmptyMessageDelayed(301, 300);
            }
        }else{
            VideoUtils.logError("[native_get_content_info] ContentInfo is NULL");
        }
    }
}
