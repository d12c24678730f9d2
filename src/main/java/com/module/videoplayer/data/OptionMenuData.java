/*
 * Pairs a menu name with an int enabled value and sends it through a Parcel. writeToParcel writes
 * the name and then the value, and CREATOR rebuilds the object with the private constructor, which
 * reads in that same order. Neither field has a setter, so values come only from the two-argument
 * constructor or from a Parcel. The no-argument constructor leaves the name null and the value 0.
 */
package com.module.videoplayer.data;

import android.os.Parcel;
import android.os.Parcelable;

public class OptionMenuData extends ParcelableExtras implements Parcelable {

    private String menuName;
    private int enabled;

    public OptionMenuData() {

    }

    public OptionMenuData(String menuName, int enabled) {
        this.menuName = menuName;
        this.enabled = enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(menuName);
        dest.writeInt(enabled);
    }

    public static final Parcelable.Creator<OptionMenuData> CREATOR =
            new Parcelable.Creator<OptionMenuData>() {

                @Override
                public OptionMenuData createFromParcel(Parcel source) {
                    return readFromParcel(source);
                }

                @Override
                public OptionMenuData[] newArray(int size) {
                    return newOptionMenuArray(size);
                }

                public OptionMenuData readFromParcel(Parcel source) {
                    return new OptionMenuData(source);
                }

                public OptionMenuData[] newOptionMenuArray(int size) {
                    return new OptionMenuData[size];
                }
            };

    /**
     * Reading the int before the string here would misread the Parcel, because a Parcel keeps no
     * field names.
     */
    private OptionMenuData(Parcel pc) {
        this.menuName = pc.readString();
        this.enabled = pc.readInt();
    }


    @Override
    public String toString() {
        return "[OPTIONMENU]" + "MENU = " + menuName + ", " + "ENABLE = " + enabled;
    }

    public String getMenuName() {
        return menuName;
    }

    public int getEnabled() {
        return enabled;
    }
}
