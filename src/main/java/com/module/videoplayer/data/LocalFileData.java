package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file entry holding a path and two int fields: dir (1: a directory) and extra (1: readable).
 * toString leaves extra out.
 */
public class LocalFileData extends ParcelableExtras implements Parcelable {

    private String path;
    private int dir;
    private int extra;

    public LocalFileData() {

    }

    public LocalFileData(String path, int dir, int extra) {
        this.path = path;
        this.dir = dir;
        this.extra = extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(dir);
        dest.writeInt(extra);
    }

    /**
     * The Parcelable contract needs this public static CREATOR field. Without it, unparcelling
     * throws at runtime.
     */
    public static final Parcelable.Creator<LocalFileData> CREATOR =
            new Parcelable.Creator<LocalFileData>() {
                @Override
                public LocalFileData createFromParcel(Parcel source) {
                    return readFromParcel(source);
                }

                @Override
                public LocalFileData[] newArray(int size) {
                    return newLocalFileArray(size);
                }

                public LocalFileData readFromParcel(Parcel source) {
                    return new LocalFileData(source);
                }

                public LocalFileData[] newLocalFileArray(int size) {
                    return new LocalFileData[size];
                }
            };

    /**
     * The read order is path, dir, extra. It must match writeToParcel.
     */
    private LocalFileData(Parcel pc) {
        this.path = pc.readString();
        this.dir = pc.readInt();
        this.extra = pc.readInt();
    }


    @Override
    public String toString() {
        return "[LOCALFILEDATA]" + "PATH = " + path + ", " + "DIR = " + dir;
    }

    public String getPath() {
        return path;
    }

    public int getDir() {
        return dir;
    }

    public int getExtra() {
        return extra;
    }
}
