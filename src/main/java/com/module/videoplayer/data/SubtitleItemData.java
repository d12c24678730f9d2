/*
 * Represents one timed subtitle entry, made of a start time, an end time and its text, and sends
 * it through a Parcel. Unlike the other data types, writeToParcel puts the two ints first and the
 * string last, and the private constructor reached from CREATOR reads them in that order. Getters
 * and setters let all three values change after construction. The inherited extras map is not
 * parceled.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SubtitleItemData extends ParcelableExtras implements Parcelable {

    private int startTime = 0;
    private int endTime = 0;
    private String text = "";

    public SubtitleItemData() {

    }

    /**
     * Nothing checks that startTime is not after endTime. text may be null, and a Parcel carries
     * it back as null.
     */
    public SubtitleItemData(int startTime, int endTime, String text) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeString(text);
    }

    public static final Parcelable.Creator<SubtitleItemData> CREATOR =
            new Parcelable.Creator<SubtitleItemData>() {

                @Override
                public SubtitleItemData createFromParcel(Parcel source) {
                    return readFromParcel(source);
                }

                @Override
                public SubtitleItemData[] newArray(int size) {
                    return newSubtitleItemArray(size);
                }

                public SubtitleItemData readFromParcel(Parcel source) {
                    return new SubtitleItemData(source);
                }

                public SubtitleItemData[] newSubtitleItemArray(int size) {
                    return new SubtitleItemData[size];
                }
            };

    private SubtitleItemData(Parcel pc) {
        this.startTime = pc.readInt();
        this.endTime = pc.readInt();
        this.text = pc.readString();
    }


    @Override
    public String toString() {
        // Prints all three fields, and a null text appears as the word null.
        return "[SubtitleItemData]" + "START = " + startTime + ", " + "END = " + endTime +
                ", " + "TEXT = " + text;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public void setEndTime(int endTime) {
        this.endTime = endTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
