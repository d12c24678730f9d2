package com.module.videoplayer.data;

import android.os.Parcel;

import java.util.HashMap;

/**
 * Base class for the parcelable data types. Every subclass overrides writeToParcel and never
 * writes extras.
 */
public class ParcelableExtras {
    public HashMap<String, String> extras;

    public ParcelableExtras() {
        extras = new HashMap<>();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeMap(extras);
    }
}
