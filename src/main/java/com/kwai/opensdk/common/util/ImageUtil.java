/*
 * Fetches image bytes over NetUtil's shared client, with its 10-second connect and read timeouts,
 * and turns bytes into a Bitmap.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import okhttp3.Request;
import okhttp3.Response;

public class ImageUtil {

    /**
     * Blocking GET of the image at url. Returns null on any failure.
     */
    public static byte[] downloadBytes(String url, Context context) {
        try {
            // Blocks until the call is done, so run it off the main thread; the response is closed
            // in finally even when reading the body fails.
            Response response = NetUtil.CLIENT.newCall(new Request.Builder().url(url).build()).execute();
            try {
                return response.isSuccessful() && response.body() != null ? response.body().bytes() : null;
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.e("ImageUtil", e.getMessage());
            return null;
        }
    }

    public static Bitmap decodeBitmap(byte[] data) {
        // BitmapFactory returns null for bytes it cannot decode; null data throws here on
        // data.length.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
