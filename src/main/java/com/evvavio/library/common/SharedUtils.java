package com.evvavio.library.common;

import android.content.Context;
import android.text.format.DateFormat;

/**
 * Display choices kept in the app's shared preferences.
 */
public class SharedUtils {
    private static final String PREFS_NAME = "SharedUtils";
    private static final String KEY_IS_24_HOUR = "IS_24_HOUR";

    /**
     * The chosen clock; until the user chooses, the device's own setting.
     */
    public static boolean is24Hour(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_IS_24_HOUR, DateFormat.is24HourFormat(context));
    }

    public static void saveIs24Hour(Context context, boolean is24Hour) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_IS_24_HOUR, is24Hour).apply();
    }
}
