// Stands in for the native FFmpeg decoder (not available here): the demuxer part. It reads only
// YUV4MPEG2 content (a "YUV4MPEG2 W.. H.. F.:. ..." header line, then per frame a "FRAME..." line
// and the Y, U and V planes of 4:2:0); anything else is treated as an unsupported file.
package com.module.videoplayer.ffmpeg;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * A YUV4MPEG2 stream mapped into memory: its header values and where each frame's planes start.
 * The mapping outlives the file or descriptor, which callers close right after opening.
 */
class Y4mFile {
    final int width;
    final int height;
    final int rateNum;
    final int rateDen;
    final int lumaSize;
    final int chromaSize;
    private final ByteBuffer data;
    private final int[] frames;

    private Y4mFile(ByteBuffer data, int width, int height, int rateNum, int rateDen, int[] frames) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rateNum = rateNum;
        this.rateDen = rateDen;
        this.frames = frames;
        lumaSize = width * height;
        chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
    }

    /** Returns the stream of the file, or null when it can't be read or isn't YUV4MPEG2. */
    static Y4mFile open(String path) {
        if (path == null) {
            return null;
        }
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            return parse(file.getChannel(), 0, Long.MAX_VALUE);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** As open(path), for length bytes of the descriptor from offset; the descriptor stays open. */
    static Y4mFile open(FileDescriptor fd, long offset, long length) {
        if (fd == null || !fd.valid()) {
            return null;
        }
        try {
            return parse(new FileInputStream(fd).getChannel(), offset, length);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Y4mFile parse(FileChannel channel, long offset, long length) throws IOException {
        ByteBuffer data = channel.map(FileChannel.MapMode.READ_ONLY, offset, Math.min(length, channel.size() - offset));
        byte[] magic = "YUV4MPEG2 ".getBytes("US-ASCII");
        if (data.limit() < magic.length) {
            return null;
        }
        for (int i = 0; i < magic.length; i++) {
            if (data.get(i) != magic[i]) {
                return null;
            }
        }

        String header = readLine(data, 0);
        int width = 0, height = 0, rateNum = 0, rateDen = 0;
        for (String tag : header.substring(magic.length).split(" +")) {
            if (tag.startsWith("W")) {
                width = Integer.parseInt(tag.substring(1));
            } else if (tag.startsWith("H")) {
                height = Integer.parseInt(tag.substring(1));
            } else if (tag.startsWith("F")) {
                String[] rate = tag.substring(1).split(":");
                rateNum = Integer.parseInt(rate[0]);
                rateDen = Integer.parseInt(rate[1]);
            } else if (tag.startsWith("C") && !tag.startsWith("C420")) {
                return null;
            }
        }
        if (width <= 0 || height <= 0 || rateNum <= 0 || rateDen <= 0) {
            return null;
        }

        // A frame line may carry parameters, so each one is read; a truncated last frame is dropped.
        int frameSize = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        ArrayList<Integer> starts = new ArrayList<>();
        int pos = header.length() + 1;
        while (pos < data.limit()) {
            String line = readLine(data, pos);
            pos += line.length() + 1;
            if (!line.startsWith("FRAME") || (long) pos + frameSize > data.limit()) {
                break;
            }
            starts.add(pos);
            pos += frameSize;
        }
        if (starts.isEmpty()) {
            return null;
        }
        int[] frames = new int[starts.size()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = starts.get(i);
        }
        return new Y4mFile(data, width, height, rateNum, rateDen, frames);
    }

    private static String readLine(ByteBuffer data, int pos) {
        StringBuilder line = new StringBuilder();
        for (int i = pos; i < data.limit() && data.get(i) != '\n'; i++) {
            line.append((char) (data.get(i) & 0xff));
        }
        return line.toString();
    }

    int getFrameCount() {
        return frames.length;
    }

    float getFrameRate() {
        return (float) rateNum / rateDen;
    }

    /** Duration in ms: frame count over frame rate. */
    int getDuration() {
        return (int) (frames.length * 1000L * rateDen / rateNum);
    }

    /** Index of the frame shown at the given time in ms. */
    int frameAt(int ms) {
        return (int) Math.max(0, Math.min(frames.length - 1, (long) ms * rateNum / (rateDen * 1000L)));
    }

    /** Copies the planes of a frame into y (lumaSize bytes), u and v (chromaSize), each at position 0. */
    void readFrame(int index, ByteBuffer y, ByteBuffer u, ByteBuffer v) {
        ByteBuffer frame = data.duplicate();
        frame.position(frames[index]);
        copy(frame, y);
        copy(frame, u);
        copy(frame, v);
    }

    private static void copy(ByteBuffer frame, ByteBuffer plane) {
        frame.limit(frame.position() + plane.capacity());
        plane.clear();
        plane.put(frame);
        plane.flip();
        frame.limit(frame.capacity());
    }
}
