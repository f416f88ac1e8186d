/*
 * Static Context from which NetworkInfo looks up system services; null until assigned.
 */
package com.ixrenix.jiyansdk.utils;

import android.content.Context;

public class ApplicationContext {
    /**
     * The application Context, handed in by the app before its first call.
     */
    public static Context context;
}
