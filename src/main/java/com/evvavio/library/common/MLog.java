package com.evvavio.library.common;

import android.util.Log;

/**
 * The app's log calls, written to the Android log.
 */
public class MLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
