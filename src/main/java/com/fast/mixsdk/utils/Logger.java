/*
 * The SDK framework's debug log, under one tag.
 */
package com.fast.mixsdk.utils;

import android.util.Log;

public final class Logger {

    private static final String TAG = "FastMixSDK";

    private Logger() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
