/*
 * Reads and writes the user's settings in the default SharedPreferences of the given context;
 * every method fetches the preferences again, so no state is held here. Getters pass their
 * defaults to SharedPreferences, which returns them while a key has no stored value, and setters
 * write with apply, which changes the in-memory value at once and saves to disk in the background.
 * Settings without a setter here are only read by this class.
 */
package com.module.videoplayer.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

/**
 * User settings kept in the app's default SharedPreferences. Each getter gives its default until
 * the value is first set.
 */
public class SettingsPrefs {
    /**
     * These strings are the stored names: renaming one leaves the old value unreachable and the
     * getter falls back to its default.
     */
    private static final String KEY_SHOW_HIDDEN_FILES = "pref_show_hidden_files";
    private static final String KEY_SUBTITLE_ENABLED = "pref_subtitle_enabled";
    private static final String KEY_INNER_SUBTITLE_ENABLED = "pref_inner_subtitle_enabled";
    private static final String KEY_SUBTITLE_ENCODING = "pref_subtitle_encoding";
    private static final String KEY_SUBTITLE_TEXT_SIZE = "pref_subtitle_text_size";
    private static final String KEY_SUBTITLE_TEXT_COLOR = "pref_subtitle_text_color";
    private static final String KEY_SUBTITLE_BORDER_WIDTH = "pref_subtitle_border_width";
    private static final String KEY_SUBTITLE_BORDER_COLOR = "pref_subtitle_border_color";
    private static final String KEY_CUSTOM_CODEC = "pref_custom_codec";
    private static final String KEY_VOLUME_CONTROL = "pref_volume_control";
    private static final String KEY_BRIGHTNESS_CONTROL = "pref_brightness_control";
    private static final String KEY_SEEKING = "pref_seeking";
    private static final String KEY_PLAY_RESUME = "pref_play_resume";
    private static final String KEY_BACK_TO_LIST = "pref_back_to_list";

    // 0 is "AUTO", the first entry of R.array.encoding_charset_values
    private static final int DEFAULT_SUBTITLE_ENCODING = 0;
    // The player's size bar starts at 16 sp (progress 0)
    private static final int DEFAULT_SUBTITLE_TEXT_SIZE = 20;
    // Shown in tenths by the border bar, so 1.0 is progress 10
    private static final float DEFAULT_SUBTITLE_BORDER_WIDTH = 1.0F;

    /**
     * The default preferences file is per package, so any context of the app reads the same
     * values.
     */
    private static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getShowHiddenFiles(Context context) {
        return getPrefs(context).getBoolean(KEY_SHOW_HIDDEN_FILES, false);
    }

    public static boolean getSubtitleEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_SUBTITLE_ENABLED, true);
    }

    /**
     * apply returns before the write reaches disk; a get right after it still sees the new value.
     */
    public static void setSubtitleEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_SUBTITLE_ENABLED, enabled).apply();
    }

    public static boolean getInnerSubtitleEnabled(Context context) {
        return getPrefs(context).getBoolean(KEY_INNER_SUBTITLE_ENABLED, true);
    }

    public static int getSubtitleEncoding(Context context) {
        // Returns a list index, not a charset name, so the array order must stay fixed for stored
        // values to keep their meaning.
        return getPrefs(context).getInt(KEY_SUBTITLE_ENCODING, DEFAULT_SUBTITLE_ENCODING);
    }

    public static void setSubtitleEncoding(Context context, int index) {
        getPrefs(context).edit().putInt(KEY_SUBTITLE_ENCODING, index).apply();
    }

    public static int getSubtitleTextSize(Context context) {
        return getPrefs(context).getInt(KEY_SUBTITLE_TEXT_SIZE, DEFAULT_SUBTITLE_TEXT_SIZE);
    }

    public static void setSubtitleTextSize(Context context, int size) {
        getPrefs(context).edit().putInt(KEY_SUBTITLE_TEXT_SIZE, size).apply();
    }

    public static int getSubtitleTextColor(Context context) {
        // Colours are ARGB ints; by default the text is white with a black border.
        return getPrefs(context).getInt(KEY_SUBTITLE_TEXT_COLOR, Color.WHITE);
    }

    public static void setSubtitleTextColor(Context context, int color) {
        getPrefs(context).edit().putInt(KEY_SUBTITLE_TEXT_COLOR, color).apply();
    }

    public static float getSubtitleBorderWidth(Context context) {
        // Stored as a float; if another type were ever put under this key, getFloat would throw
        // ClassCastException.
        return getPrefs(context).getFloat(KEY_SUBTITLE_BORDER_WIDTH, DEFAULT_SUBTITLE_BORDER_WIDTH);
    }

    public static void setSubtitleBorderWidth(Context context, float width) {
        getPrefs(context).edit().putFloat(KEY_SUBTITLE_BORDER_WIDTH, width).apply();
    }

    public static int getSubtitleBorderColor(Context context) {
        return getPrefs(context).getInt(KEY_SUBTITLE_BORDER_COLOR, Color.BLACK);
    }

    public static void setSubtitleBorderColor(Context context, int color) {
        getPrefs(context).edit().putInt(KEY_SUBTITLE_BORDER_COLOR, color).apply();
    }

    // Path of a codec file able to play non-free audio; empty means none
    public static String getCustomCodec(Context context) {
        // The default is an empty string, not null, so a caller can test the length without a null
        // check.
        return getPrefs(context).getString(KEY_CUSTOM_CODEC, "");
    }

    /**
     * Volume, brightness, seeking and resume all default to on until they are turned off.
     */
    public static boolean getVolumeControl(Context context) {
        return getPrefs(context).getBoolean(KEY_VOLUME_CONTROL, true);
    }

    public static boolean getBrightnessControl(Context context) {
        return getPrefs(context).getBoolean(KEY_BRIGHTNESS_CONTROL, true);
    }

    public static boolean getSeeking(Context context) {
        return getPrefs(context).getBoolean(KEY_SEEKING, true);
    }

    public static boolean getPlayResume(Context context) {
        return getPrefs(context).getBoolean(KEY_PLAY_RESUME, true);
    }

    // false: at the end of a file the player goes on with the next file of its folder
    public static boolean getBackToList(Context context) {
        return getPrefs(context).getBoolean(KEY_BACK_TO_LIST, false);
    }
}
