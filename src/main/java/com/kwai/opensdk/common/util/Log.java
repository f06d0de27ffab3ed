/*
 * Forwards four log levels to the matching android.util.Log method, passing the tag unchanged and
 * the message through String.valueOf.
 */
package com.kwai.opensdk.common.util;

/**
 * Logger of the account SDK. A null message is logged as "null" instead of throwing.
 */
public class Log {

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }
}
