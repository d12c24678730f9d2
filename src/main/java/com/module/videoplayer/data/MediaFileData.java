package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Media file metadata sent through a Parcel. The string fields start as empty strings and the
 * arrays as null. resumePosition and subtitleSelection start at -1.
 */
public class MediaFileData extends ParcelableExtras implements Parcelable {

    private String name = "";
    private String filePath = "";
    private String folderPath = "";
    private String subtitlePath = "";
    private String artist = "";
    private String album = "";
    private String mimeType = "";
    private String audioNames[] = null;
    private String videoNames[] = null;
    private String audioLanguages[] = null;
    private String subtitleLangs[] = null;
    private String subtitleNames[] = null;
    private long fileSize = 0;
    private long duration = 0;
    private int audioIndexes[] = null;
    private int videoIndexes[] = null;
    private int trackIds[] = null;
    private int extraIndexes[] = null;
    private int subtitleIndexes[] = null;
    private int width = 0;
    private int height = 0;
    private int bitrate = 0;
    private int audioChannels = 0;
    private int subtitleCount = 0;

    /**
     * The default playbackSpeed is 0, not 1.
     */
    private float playbackSpeed = 0;
    private float resumePosition = -1;
    private int subtitleSelection = -1;

    public MediaFileData() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(filePath);
        dest.writeString(folderPath);
        dest.writeString(subtitlePath);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(mimeType);
        // A null array is written as length -1 and comes back from createStringArray or
        // createIntArray as null. Both null and empty survive the trip.
        dest.writeStringArray(audioNames);
        dest.writeStringArray(audioLanguages);
        dest.writeStringArray(videoNames);
        dest.writeStringArray(subtitleLangs);
        dest.writeStringArray(subtitleNames);
        dest.writeLong(fileSize);
        dest.writeLong(duration);
        dest.writeIntArray(audioIndexes);
        dest.writeIntArray(videoIndexes);
        dest.writeIntArray(trackIds);
        dest.writeIntArray(extraIndexes);
        dest.writeIntArray(subtitleIndexes);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(bitrate);
        dest.writeInt(audioChannels);
        dest.writeInt(subtitleCount);
        dest.writeFloat(playbackSpeed);
        dest.writeFloat(resumePosition);
        dest.writeInt(subtitleSelection);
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
     * Every read must match the writeToParcel order one for one. A single mismatch shifts all the
     * later values and can throw on the array reads.
     */
    private MediaFileData(Parcel pc) {
        this.name = pc.readString();
        this.filePath = pc.readString();
        this.folderPath = pc.readString();
        this.subtitlePath = pc.readString();
        this.album = pc.readString();
        this.artist = pc.readString();
        this.mimeType = pc.readString();
        this.audioNames = pc.createStringArray();
        this.audioLanguages = pc.createStringArray();
        this.videoNames = pc.createStringArray();
        this.subtitleLangs = pc.createStringArray();
        this.subtitleNames = pc.createStringArray();
        this.fileSize = pc.readLong();
        this.duration = pc.readLong();
        this.audioIndexes = pc.createIntArray();
        this.videoIndexes = pc.createIntArray();
        this.trackIds = pc.createIntArray();
        this.extraIndexes = pc.createIntArray();
        this.subtitleIndexes = pc.createIntArray();
        this.width = pc.readInt();
        this.height = pc.readInt();
        this.bitrate = pc.readInt();
        this.audioChannels = pc.readInt();
        this.subtitleCount = pc.readInt();
        this.playbackSpeed = pc.readFloat();
        this.resumePosition = pc.readFloat();
        this.subtitleSelection = pc.readInt();
    }


    @Override
    public String toString() {
        StringBuilder dataToString = new StringBuilder();
        dataToString.append("[MediaFileData]").append(" ").append("NAME = ").append(name)
                .append(", ").append("FILEPATH = ").append(filePath).append(", ")
                .append("FOLDERPATH = ").append(folderPath).append(", ")
                .append("DURATION = ").append(duration);
        // Only subtitlePath and the arrays are null-checked. A null name or path just prints as
        // "null".
        if (subtitlePath != null) {
            dataToString.append(", ").append("SUBTITLEPATH = ").append(subtitlePath);
        }

        if (subtitleLangs != null) {
            dataToString.append(", ").append("SUBTITLE_LANG = ");
            int subtitleLangSize = subtitleLangs.length;
            // Each element is followed by ", ", so a non-empty list ends with a trailing
            // separator. For example, {"en","fr"} gives "en, fr, ".
            for (int index = 0; index < subtitleLangSize; index++) {
                String lang = subtitleLangs[index];
                dataToString.append(lang);
                dataToString.append(", ");
            }
        }

        if (subtitleNames != null) {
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
            for (int index = 0; index < subtitleIndxSize; index++) {
                int trackIndx = subtitleIndexes[index];
                dataToString.append(trackIndx);
                // Index entries use " , " as the separator, unlike the string lists above.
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

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String[] getAudioNames() {
        return audioNames;
    }

    public void setAudioNames(String[] audioNames) {
        this.audioNames = audioNames;
    }

    public String[] getAudioLanguages() {
        return audioLanguages;
    }

    public void setAudioLanguages(String[] audioLanguages) {
        this.audioLanguages = audioLanguages;
    }

    public String[] getVideoNames() {
        return videoNames;
    }

    public void setVideoNames(String[] videoNames) {
        this.videoNames = videoNames;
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

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int[] getAudioIndexes() {
        return audioIndexes;
    }

    public void setAudioIndexes(int[] audioIndexes) {
        this.audioIndexes = audioIndexes;
    }

    public int[] getVideoIndexes() {
        return videoIndexes;
    }

    public void setVideoIndexes(int[] videoIndexes) {
        this.videoIndexes = videoIndexes;
    }

    public int[] getTrackIds() {
        return trackIds;
    }

    public void setTrackIds(int[] trackIds) {
        this.trackIds = trackIds;
    }

    public int[] getExtraIndexes() {
        return extraIndexes;
    }

    public void setExtraIndexes(int[] extraIndexes) {
        this.extraIndexes = extraIndexes;
    }

    public int[] getSubtitleIndexes() {
        return subtitleIndexes;
    }

    public void setSubtitleIndexes(int[] subtitleIndexes) {
        this.subtitleIndexes = subtitleIndexes;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public int getAudioChannels() {
        return audioChannels;
    }

    public void setAudioChannels(int audioChannels) {
        this.audioChannels = audioChannels;
    }

    public int getSubtitleCount() {
        return subtitleCount;
    }

    public void setSubtitleCount(int subtitleCount) {
        this.subtitleCount = subtitleCount;
    }

    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }

    public float getResumePosition() {
        return resumePosition;
    }

    public void setResumePosition(float resumePosition) {
        this.resumePosition = resumePosition;
    }

    public int getSubtitleSelection() {
        return subtitleSelection;
    }

    public void setSubtitleSelection(int subtitleSel) {
        this.subtitleSelection = subtitleSel;
    }
}
