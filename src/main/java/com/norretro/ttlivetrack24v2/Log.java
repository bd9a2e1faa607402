/*
 * Wraps the platform logger so that each call forwards only when the compile-time LOG flag is
 * true; with it false, as here, every logging method does nothing.
 */
package com.norretro.ttlivetrack24v2;

public class Log {
    static final boolean LOG = false;

    public static void i(String tag, String string) {
        if (LOG) android.util.Log.i(tag, string);
    }

    public static void e(String tag, String string) {
        if (LOG) android.util.Log.e(tag, string);
    }

    public static void d(String tag, String string) {
        if (LOG) android.util.Log.d(tag, string);
    }

    public static void v(String tag, String string) {
        if (LOG) android.util.Log.v(tag, string);
    }

    public static void w(String tag, String string) {
        if (LOG) android.util.Log.w(tag, string);
    }

    /**
     * With LOG false this returns an empty string instead of the trace, so callers still get a
     * non-null value to concatenate.
     */
    public static String getStackTraceString(Exception e) {
        if (LOG)
            return android.util.Log.getStackTraceString(e);
        else
            return "";
    }
}
