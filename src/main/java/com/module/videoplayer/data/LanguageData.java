/*
 * Pairs a language name with an int enabled value and moves it through a Parcel. The name is
 * written first and the value second, and CREATOR's private constructor reads them back in that
 * order. The name is set only by the two-argument constructor or by a Parcel, since only enabled
 * has a setter. Inherited extras are not parceled.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

public class LanguageData extends ParcelableExtras implements Parcelable {

    private String languageName;
    private int enabled;

    public LanguageData() {

    }

    public LanguageData(String languageName, int enabled) {
        this.languageName = languageName;
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(languageName);
        dest.writeInt(enabled);
    }

    public static final Parcelable.Creator<LanguageData> CREATOR = new Parcelable.Creator<LanguageData>() {

        @Override
        public LanguageData createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public LanguageData[] newArray(int size) {
            return newLanguageArray(size);
        }

        public LanguageData readFromParcel(Parcel source) {
            return new LanguageData(source);
        }

        public LanguageData[] newLanguageArray(int size) {
            return new LanguageData[size];
        }
    };

    /**
     * The order mirrors writeToParcel, string first and then int. A null name written there reads
     * back as null.
     */
    private LanguageData(Parcel pc) {
        this.languageName = pc.readString();
        this.enabled = pc.readInt();
    }


    @Override
    public String toString() {
        return "[LANGUAGE]" + "LANG = " + languageName + ", " + "ENABLE = " + enabled;
    }

    public String getLanguageName() {
        return languageName;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }
}
