/*
 * Describes a storage location by its path and three ints, readOnly, removable and number, and
 * passes it through a Parcel. writeToParcel writes the path and then the three ints in declared
 * order, and the private constructor reached from CREATOR reads them back in the same order. Only
 * path has a getter, so the int values are visible only through toString and the Parcel.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageData extends ParcelableExtras implements Parcelable {

    private String path;
    private int readOnly;
    private int removable;
    private int number;

    public StorageData() {

    }

    /**
     * No checks are made here. A null path is kept and is written to a Parcel as a null string.
     */
    public StorageData(String path, int readOnly, int removable, int number) {
        this.path = path;
        this.readOnly = readOnly;
        this.removable = removable;
        this.number = number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(readOnly);
        dest.writeInt(removable);
        dest.writeInt(number);
    }

    public static final Parcelable.Creator<StorageData> CREATOR =
            new Parcelable.Creator<StorageData>() {
                @Override
                public StorageData createFromParcel(Parcel source) {
                    return readFromParcel(source);
                }

                @Override
                public StorageData[] newArray(int size) {
                    return newStorageArray(size);
                }

                public StorageData readFromParcel(Parcel source) {
                    return new StorageData(source);
                }

                public StorageData[] newStorageArray(int size) {
                    return new StorageData[size];
                }
            };

    /**
     * The three ints look the same in the Parcel, so reordering these reads would swap values
     * without any error.
     */
    private StorageData(Parcel pc) {
        this.path = pc.readString();
        this.readOnly = pc.readInt();
        this.removable = pc.readInt();
        this.number = pc.readInt();
    }


    @Override
    public String toString() {
        return "[StorageData]" + " " + "PATH = " + path + ", " + "READONLY = " + readOnly + ", "
                + "REMOVABLE = " + removable + ", " + "NUMBER = " + number;
    }

    public String getPath() {
        return path;
    }
}
