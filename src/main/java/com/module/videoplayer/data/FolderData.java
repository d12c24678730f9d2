/*
 * Carries a folder's name, an item count and a sort order across a Parcel. writeToParcel writes
 * the three fields in the order name, count, order, and CREATOR rebuilds an object through the
 * private Parcel constructor, which reads them back in that same order. The extras map inherited
 * from ParcelableExtras is not written, so a rebuilt copy starts with an empty map.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

public class FolderData extends ParcelableExtras implements Parcelable {

    private String folderName;
    private int itemCount;
    private int sortOrder;

    public FolderData() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(folderName);
        dest.writeInt(itemCount);
        dest.writeInt(sortOrder);
    }

    public static final Parcelable.Creator<FolderData> CREATOR = new Parcelable.Creator<FolderData>() {
        @Override
        public FolderData createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public FolderData[] newArray(int size) {
            return newFolderArray(size);
        }

        public FolderData readFromParcel(Parcel source) {
            return new FolderData(source);
        }

        public FolderData[] newFolderArray(int size) {
            return new FolderData[size];
        }
    };

    /**
     * Reads must follow writeToParcel exactly. Swapping itemCount and sortOrder here would raise
     * no error and would only swap the values, because both are ints and a Parcel keeps no field
     * names.
     */
    private FolderData(Parcel pc) {
        this.folderName = pc.readString();
        this.itemCount = pc.readInt();
        this.sortOrder = pc.readInt();
    }


    @Override
    public String toString() {
        // sortOrder is left out of the text.
        return "[FOLDERDATA]" + "FOLDER = " + folderName + ", " + "ITEMS = " + itemCount;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }
}
