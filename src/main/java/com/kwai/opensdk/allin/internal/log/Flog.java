/*
 * Static wrappers over android.util.Log that prefix the tag and print null messages as text.
 * logPay and logCustom join a step or event with optional extra text, and encode returns the same
 * Base64 form it logs.
 */
package com.kwai.opensdk.allin.internal.log;

import android.util.Base64;
import android.util.Log;

import com.kwai.opensdk.allin.client.AllInSDKClient;

import java.nio.charset.Charset;

/**
 * The SDK's logger. Every line goes to logcat, its tag prefixed with "All_".
 */
public class Flog {

    private static final String PREFIX = "All_";

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into "null", so logcat always receives text.
        Log.v(PREFIX + tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, String.valueOf(msg));
    }

    public static void logException(Throwable e) {
        Log.e(PREFIX + "exception", String.valueOf(e), e);
    }

    public static void logPay(String step, String extra) {
        // Example: logPay("start", null) logs "start", and logPay("start", "o1") logs "start o1"
        // under All_pay.
        Log.d(PREFIX + "pay", step + (extra == null ? "" : " " + extra));
    }

    public static void logCustom(String event, String extra) {
        Log.d(PREFIX + "custom", event + (extra == null ? "" : " " + extra));
    }

    public static void onLogin() {
        Log.d(PREFIX + "login", "game id " + AllInSDKClient.getGameId());
    }

    /**
     * Logs the text Base64-encoded, so identifiers do not show in plain, and returns it.
     */
    public static String encode(String text) {
        // NO_WRAP keeps the result on one line with no trailing newline; a null text is encoded as
        // the word "null".
        String encoded = Base64.encodeToString(String.valueOf(text).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        Log.d(PREFIX + "encode", encoded);
        return encoded;
    }
}
