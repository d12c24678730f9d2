/*
 * Holds the metadata of one media file and sends it through a Parcel: paths, codecs, per-track
 * audio and subtitle arrays, sizes, timing and playback settings. writeToParcel and the private
 * Parcel constructor walk the same fixed sequence of 27 fields, and CREATOR.createFromParcel
 * reaches that constructor through readFromParcel. The rest of the class is getters, setters and a
 * toString that prints only names, paths, duration and the subtitle data. The inherited extras map
 * is never written, so a copy read back starts with an empty map.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Media file metadata sent through a Parcel. The string fields start as empty strings and the
 * arrays as null. playbackSpeed and mirrorMode start at -1.
 */
public class MediaFileData extends ParcelableExtras implements Parcelable {

    private String name = "";
    private String filePath = "";
    private String folderPath = "";
    private String subtitlePath = "";
    private String videoCodec = "";
    private String rotate = "";
    private String videoCodecLong = "";
    /**
     * Each of the ten array fields can be null on its own. Nothing here checks that related
     * arrays, such as the audio ones, have the same length.
     */
    private String audioCodecs[] = null;
    private String audioLangs[] = null;
    private String audioCodecsLong[] = null;
    private String subtitleLangs[] = null;
    private String subtitleNames[] = null;
    private long fileSize = 0;
    private long duration = 0;
    private int audioIndexes[] = null;
    private int audioSampleRates[] = null;
    private int audioChannels[] = null;
    private int audioBitrates[] = null;
    private int subtitleIndexes[] = null;
    private int newTag = 0;
    private int playedPosition = 0;
    private int bitrate = 0;
    private int frameWidth = 0;
    private int frameHeight = 0;

    /**
     * The default frameRate is 0, not 1.
     */
    private float frameRate = 0;
    private float playbackSpeed = -1;
    private int mirrorMode = -1;

    public MediaFileData() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order departs from the declaration order, because rotate comes before
        // videoCodec and audioCodecsLong comes before audioLangs. The Parcel constructor follows
        // this write order rather than the field list, so a new field must be added at the same
        // position in both. A string that a setter has set to null is written as null and reads
        // back as null.
        dest.writeString(name);
        dest.writeString(filePath);
        dest.writeString(folderPath);
        dest.writeString(subtitlePath);
        dest.writeString(rotate);
        dest.writeString(videoCodec);
        dest.writeString(videoCodecLong);
        // Parcel records a null array with a marker that createStringArray and createIntArray turn
        // back into null. A null array therefore returns as null rather than as an empty array.
        dest.writeStringArray(audioCodecs);
        dest.writeStringArray(audioCodecsLong);
        dest.writeStringArray(audioLangs);
        dest.writeStringArray(subtitleLangs);
        dest.writeStringArray(subtitleNames);
        dest.writeLong(fileSize);
        dest.writeLong(duration);
        dest.writeIntArray(audioIndexes);
        dest.writeIntArray(audioSampleRates);
        dest.writeIntArray(audioChannels);
        dest.writeIntArray(audioBitrates);
        dest.writeIntArray(subtitleIndexes);
        dest.writeInt(newTag);
        dest.writeInt(playedPosition);
        dest.writeInt(bitrate);
        dest.writeInt(frameWidth);
        dest.writeInt(frameHeight);
        dest.writeFloat(frameRate);
        dest.writeFloat(playbackSpeed);
        dest.writeInt(mirrorMode);
    }

    public static final Parcelable.Creator<MediaFileData> CREATOR = new Parcelable.Creator<MediaFileData>() {

        @Override
        public MediaFileData createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public MediaFileData[] newArray(int size) {
            return newMediaFileArray(size);
        }

        public MediaFileData readFromParcel(Parcel source) {
            return new MediaFileData(source);
        }

        public MediaFileData[] newMediaFileArray(int size) {
            return new MediaFileData[size];
        }
    };

    /**
     * Each read must match writeToParcel in both type and position. Reading videoCodec before
     * rotate would silently swap the two strings, and a misplaced readLong would shift every later
     * value.
     */
    private MediaFileData(Parcel pc) {
        this.name = pc.readString();
        this.filePath = pc.readString();
        this.folderPath = pc.readString();
        this.subtitlePath = pc.readString();
        this.rotate = pc.readString();
        this.videoCodec = pc.readString();
        this.videoCodecLong = pc.readString();
        this.audioCodecs = pc.createStringArray();
        this.audioCodecsLong = pc.createStringArray();
        this.audioLangs = pc.createStringArray();
        this.subtitleLangs = pc.createStringArray();
        this.subtitleNames = pc.createStringArray();
        this.fileSize = pc.readLong();
        this.duration = pc.readLong();
        this.audioIndexes = pc.createIntArray();
        this.audioSampleRates = pc.createIntArray();
        this.audioChannels = pc.createIntArray();
        this.audioBitrates = pc.createIntArray();
        this.subtitleIndexes = pc.createIntArray();
        this.newTag = pc.readInt();
        this.playedPosition = pc.readInt();
        this.bitrate = pc.readInt();
        this.frameWidth = pc.readInt();
        this.frameHeight = pc.readInt();
        this.frameRate = pc.readFloat();
        this.playbackSpeed = pc.readFloat();
        this.mirrorMode = pc.readInt();
    }


    @Override
    public String toString() {
        // The output always includes name, both paths and duration. Codecs, sizes, frame data,
        // audio arrays and playback settings are never printed.
        StringBuilder dataToString = new StringBuilder();
        dataToString.append("[MediaFileData]").append(" ").append("NAME = ").append(name)
                .append(", ").append("FILEPATH = ").append(filePath).append(", ")
                .append("FOLDERPATH = ").append(folderPath).append(", ")
                .append("DURATION = ").append(duration);
        // subtitlePath starts as an empty string, not null, so this section prints by default with
        // an empty value. It is skipped only after a setter or a Parcel has stored null.
        if (subtitlePath != null) {
            dataToString.append(", ").append("SUBTITLEPATH = ").append(subtitlePath);
        }

        // Each entry is followed by ", ", so the list ends with a trailing separator. With
        // subtitleLangs {"en", "fr"} this appends ", SUBTITLE_LANG = en, fr, ". An empty array
        // prints the label alone.
        if (subtitleLangs != null) {
            dataToString.append(", ").append("SUBTITLE_LANG = ");
            int subtitleLangSize = subtitleLangs.length;
            for (int index = 0; index < subtitleLangSize; index++) {
                String lang = subtitleLangs[index];
                dataToString.append(lang);
                dataToString.append(", ");
            }
        }

        if (subtitleNames != null) {
            // This label starts with a space rather than a comma, because the previous list
            // already ended with ", ". When subtitleLangs is null, the label follows the preceding
            // value after only a space.
            dataToString.append(" ").append("SUBTITLE_NAME = ");
            int subtitleNameSize = subtitleNames.length;
            for (int index = 0; index < subtitleNameSize; index++) {
                String subtitle = subtitleNames[index];
                dataToString.append(subtitle);
                dataToString.append(", ");
            }

        }

        if (subtitleIndexes != null) {
            dataToString.append(" ").append("SUBTITLE_INDEX = ");
            int subtitleIndxSize = subtitleIndexes.length;
            // Indexes use " , " as their separator, so {2, 5} prints "2 , 5 , ".
            for (int index = 0; index < subtitleIndxSize; index++) {
                int trackIndx = subtitleIndexes[index];
                dataToString.append(trackIndx);
                dataToString.append(" , ");
            }

        }

        return dataToString.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getSubtitlePath() {
        return subtitlePath;
    }

    public void setSubtitlePath(String subtitlePath) {
        this.subtitlePath = subtitlePath;
    }

    public String getRotate() {
        return rotate;
    }

    public void setRotate(String rotate) {
        this.rotate = rotate;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public void setVideoCodec(String videoCodec) {
        this.videoCodec = videoCodec;
    }

    public String getVideoCodecLong() {
        return videoCodecLong;
    }

    public void setVideoCodecLong(String videoCodecLong) {
        this.videoCodecLong = videoCodecLong;
    }

    public String[] getAudioCodecs() {
        return audioCodecs;
    }

    /**
     * The array setters keep the caller's array itself, and the getters return that same array.
     * Changes made to it on either side therefore show up in this object and in anything
     * writeToParcel writes later.
     */
    public void setAudioCodecs(String[] audioCodecs) {
        this.audioCodecs = audioCodecs;
    }

    public String[] getAudioCodecsLong() {
        return audioCodecsLong;
    }

    public void setAudioCodecsLong(String[] audioCodecsLong) {
        this.audioCodecsLong = audioCodecsLong;
    }

    public String[] getAudioLangs() {
        return audioLangs;
    }

    public void setAudioLangs(String[] audioLangs) {
        this.audioLangs = audioLangs;
    }

    public String[] getSubtitleLangs() {
        return subtitleLangs;
    }

    public void setSubtitleLangs(String[] subtitleLangs) {
        this.subtitleLangs = subtitleLangs;
    }

    public String[] getSubtitleNames() {
        return subtitleNames;
    }

    public void setSubtitleNames(String[] subtitleNames) {
        this.subtitleNames = subtitleNames;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getPlayedPosition() {
        return playedPosition;
    }

    public void setPlayedPosition(int playedPosition) {
        this.playedPosition = playedPosition;
    }

    public int[] getAudioIndexes() {
        return audioIndexes;
    }

    public void setAudioIndexes(int[] audioIndexes) {
        this.audioIndexes = audioIndexes;
    }

    public int[] getAudioSampleRates() {
        return audioSampleRates;
    }

    public void setAudioSampleRates(int[] audioSampleRates) {
        this.audioSampleRates = audioSampleRates;
    }

    public int[] getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int[] audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int[] getAudioBitrates() {
        return audioBitrates;
    }

    public void setAudioBitrates(int[] audioBitrates) {
        this.audioBitrates = audioBitrates;
    }

    public int[] getSubtitleIndexes() {
        return subtitleIndexes;
    }

    public void setSubtitleIndexes(int[] subtitleIndexes) {
        this.subtitleIndexes = subtitleIndexes;
    }

    public int getNewTag() {
        return newTag;
    }

    public void setNewTag(int newTag) {
        this.newTag = newTag;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public void setFrameWidth(int frameWidth) {
        this.frameWidth = frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public void setFrameHeight(int frameHeight) {
        this.frameHeight = frameHeight;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }

    public int getMirrorMode() {
        return mirrorMode;
    }

    public void setMirrorMode(int mirrorMode) {
        this.mirrorMode = mirrorMode;
    }
}
