/*
 * Writes debug messages to logcat under one fixed tag, and a null message is logged as "null".
 */
package com.lanrodex.ngtstory;

import android.util.Log;

public class Logger {

    private static final String TAG = "ngtstory";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
