/*
 * Moves a file entry through a Parcel. writeToParcel writes name, dir and readable, and
 * CREATOR.createFromParcel hands the Parcel to the private constructor, which reads them back.
 * After construction the values are fixed, since the class has getters but no setters. The
 * inherited extras map is not parceled, so it is empty on the receiving side.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file entry holding a name and two int fields: dir (1: a directory) and readable (1: readable).
 * toString leaves readable out.
 */
public class LocalFileData extends ParcelableExtras implements Parcelable {

    private String name;
    private int dir;
    private int readable;

    public LocalFileData() {

    }

    /**
     * Values are stored as given, and nothing limits dir or readable to 0 or 1.
     */
    public LocalFileData(String name, int dir, int readable) {
        this.name = name;
        this.dir = dir;
        this.readable = readable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(dir);
        dest.writeInt(readable);
    }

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
     * The read order is name, dir, readable. It must match writeToParcel.
     */
    private LocalFileData(Parcel pc) {
        this.name = pc.readString();
        this.dir = pc.readInt();
        this.readable = pc.readInt();
    }


    @Override
    public String toString() {
        return "[LOCALFILEDATA]" + "PATH = " + name + ", " + "DIR = " + dir;
    }

    public String getName() {
        return name;
    }

    public int getDir() {
        return dir;
    }

    public int getReadable() {
        return readable;
    }
}
