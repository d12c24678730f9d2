package com.module.videoplayer.log;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;

/**
 * Sets the private CursorWindow size through reflection so that large query results fit in one
 * window.
 */
public class CursorWindowUtils {
    /**
     * This sets the new CursorWindow size
     * @param newSizeInK value you want to set (in Kilo)
     */
    public static void setCursorWindowSize(int newSizeInK){
        try {
            Field field = Class.forName("android.database.CursorWindow").getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            // The field is in bytes, so 4096 gives 4 MB. It is static, hence the null target, and
            // changes apply only to windows created afterwards.
            field.setInt(null, newSizeInK * 1024);
        }catch (Exception e){
            VideoUtils.logError("[CursorWindowAllocationUtils][Exception] "+ e);
            Crashlytics.logException(e);
        }
    }
}
