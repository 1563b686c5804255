/*
 * Sends SDK log lines to android.util.Log under one fixed tag, which tests use to find SDK
 * messages.
 */
package com.evdelix.core.utils;

import android.util.Log;

/**
 * @name 功能: SDK 日志，统一 tag
 */
public class LogUtil {

    private static final String TAG = "EvdelixSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
