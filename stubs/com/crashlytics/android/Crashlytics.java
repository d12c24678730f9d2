// Stand-in for the Crashlytics crash reporter (not served here): only logException, which
// writes the exception to the Android log instead of reporting it.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
