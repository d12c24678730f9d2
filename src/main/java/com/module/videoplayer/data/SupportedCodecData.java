/*
 * Pairs a codec name with a MIME type string and sends them through a Parcel, written and read in
 * the order name, then type. CREATOR uses the unqualified Creator type, which resolves to
 * Parcelable.Creator because the class implements Parcelable, and it calls the private Parcel
 * constructor. The no-argument constructor leaves both strings null until the setters run.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SupportedCodecData extends ParcelableExtras implements Parcelable {

    private String codecName;
    private String mimeType;

    public SupportedCodecData() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(codecName);
        dest.writeString(mimeType);
    }

    public static final Creator<SupportedCodecData> CREATOR = new Creator<SupportedCodecData>() {

        @Override
        public SupportedCodecData createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public SupportedCodecData[] newArray(int size) {
            return newSupportedCodecArray(size);
        }

        public SupportedCodecData readFromParcel(Parcel source) {
            return new SupportedCodecData(source);
        }

        public SupportedCodecData[] newSupportedCodecArray(int size) {
            return new SupportedCodecData[size];
        }
    };

    private SupportedCodecData(Parcel pc) {
        this.codecName = pc.readString();
        this.mimeType = pc.readString();
    }

    public String getCodecName() {
        return codecName;
    }

    public void setCodecName(String codecName) {
        this.codecName = codecName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String toString() {
        // Returns a fixed label that contains neither field, so the logged text of two instances
        // is always the same.
        return "SupportedCodecData";
    }
}
