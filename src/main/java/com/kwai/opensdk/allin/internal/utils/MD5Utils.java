/*
 * Hashes text as UTF-8 bytes with MessageDigest MD5 and writes each byte as two hex digits.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

    /**
     * The lower-case hex MD5 of the text, or "" for a null or empty text.
     */
    public static String getMd5Digest(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // The mask widens the signed byte to 0..255, so -1 becomes 255 and prints "ff".
                // Every byte gives exactly two digits, and the result is 32 characters long.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
