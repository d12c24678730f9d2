// Stands in for the native FFmpeg decoder (not available here): the probe of a file. It knows only
// YUV4MPEG2 content (see Y4mFile), reported as one raw video stream with no audio and no subtitle
// streams; other content can't be read and gives null, as an unsupported file does.
package com.module.videoplayer.ffmpeg;

import java.io.FileDescriptor;

public class ContentInfo {
    private static FileDescriptor descriptor;
    private static long descriptorOffset;
    private static long descriptorLength;

    private final Y4mFile media;

    private ContentInfo(Y4mFile media) {
        this.media = media;
    }

    /** Sets the descriptor that native_get_content_info(null) probes. */
    public static synchronized void native_set_file_descriptor(FileDescriptor fd, long offset, long length) {
        descriptor = fd;
        descriptorOffset = offset;
        descriptorLength = length;
    }

    /** Probes the file, or the descriptor set before when path is null; null when unreadable. */
    public static synchronized ContentInfo native_get_content_info(String path) {
        Y4mFile media = path != null ? Y4mFile.open(path) : Y4mFile.open(descriptor, descriptorOffset, descriptorLength);
        return media != null ? new ContentInfo(media) : null;
    }

    public String getRotate() {
        return "0";
    }

    public String getVideoCodec() {
        return "rawvideo";
    }

    public String getVideoCodecLong() {
        return "raw video";
    }

    // No audio streams.
    public String[] getAudioCodec() {
        return null;
    }

    public String[] getAudioCodecLong() {
        return null;
    }

    public String[] getAudioLang() {
        return null;
    }

    public int[] getAudioIndex() {
        return null;
    }

    public int[] getAudioSamplerate() {
        return null;
    }

    public int[] getAudioChannels() {
        return null;
    }

    public int[] getAudioBitrate() {
        return null;
    }

    // No subtitle streams.
    public int[] getSubtitleIndex() {
        return null;
    }

    public String[] getSubtitleLang() {
        return null;
    }

    public String[] getSubtitleName() {
        return null;
    }

    /** Duration in ms. */
    public double getDuration() {
        return media.getDuration();
    }

    /** Bits per second of the raw frames: 12 bits per pixel times the frame rate. */
    public int getVideoBitrate() {
        return (int) Math.min(Integer.MAX_VALUE, (long) media.width * media.height * 12 * media.rateNum / media.rateDen);
    }

    public int getFrameWidth() {
        return media.width;
    }

    public int getFrameHeight() {
        return media.height;
    }

    public float getFrameRate() {
        return media.getFrameRate();
    }
}
