/*
 * Thin wrappers over android.util.Log that append an object, or an error's code, message and
 * detail, after the message text.
 */
package com.ixrenix.jiyansdk.utils;

import android.util.Log;

/**
 * The SDK's log.
 */
public class LogUtils {

    public static void i(String tag, String msg, Object object) {
        Log.i(tag, msg + ": " + object);
    }

    public static void i(String tag, String msg, Object object, Exception e) {
        Log.i(tag, msg + ": " + object, e);
    }

    public static void e(String tag, String msg, JiYanException e) {
        Log.e(tag, msg + ": " + e.getCode() + " " + e.getMessage() + " " + e.getDetail(), e);
    }
}
