/*
 * OkHttp interceptor that times each request and records one monitoring row per call. A row holds
 * the call id, the wall-clock start, the URL-encoded path as cmd, the HTTP code, the cost in
 * milliseconds and the remote IP. Each row goes both to SDKReport as a string map and to
 * MonitorUploader's queue. Recording runs in finally, so failed calls are recorded too, and any
 * error while recording is swallowed so it never changes the request's outcome.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentValues;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class MonitorInterceptor implements Interceptor {
    private final static Charset utf8Charset = Charset.forName("UTF-8");
    /**
     * Seeded with the current time so call ids from separate process runs are unlikely to collide;
     * each request takes the next value.
     */
    private final static AtomicLong requestCounter = new AtomicLong(System.currentTimeMillis());

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String url = chain.request().url().encodedPath();
        // stays 0 when the request fails
        int code = 0;
        ContentValues values = new ContentValues();
        long callId = requestCounter.getAndIncrement();
        long clientTimestamp = System.currentTimeMillis();
        long start = 0;
        long cost = 0;
        Response response = null;
        try {
            // nanoTime measures the elapsed time, while clientTimestamp holds the wall-clock value
            // stored in the row.
            start = System.nanoTime();
            response = chain.proceed(request);
            cost = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            code = response.code();
        } catch (Exception e) {
            Flog.d("monitor", "HTTP FAILED: " + e);
            // Every failure, including runtime exceptions, is rethrown as IOException, the type
            // the Interceptor signature allows; code and cost stay 0 in the recorded row.
            throw new IOException(e);
        } finally {
            try {
                String cmd = URLEncoder.encode(url, "UTF-8");
                // Requests whose encoded path ends with "monitor" produce no row.
                if (!cmd.endsWith("monitor")) {
                    values.put("call_id", callId);
                    values.put("clientTimestamp", clientTimestamp);
                    values.put("cmd", cmd);
                    values.put("errorCode", code);
                    values.put("cost", cost);
                    // For an application interceptor OkHttp's chain has no connection, so remoteip
                    // is then recorded as an empty string.
                    if (chain != null && chain.connection() != null && chain.connection().socket() != null && chain.connection().socket().getInetAddress() != null) {
                        values.put("remoteip", chain.connection().socket().getInetAddress().getHostAddress());
                    } else {
                        values.put("remoteip", "");
                    }
                    reportValues(values);
                    MonitorUploader.enqueue(values);
                }
            } catch (Exception ignore) {
            }
        }
        return response;
    }

    /**
     * Turns every value into its string form for SDKReport; a row with no cmd is not reported.
     */
    private void reportValues(ContentValues values) {
        String cmd = values.getAsString("cmd");
        if (TextUtils.isEmpty(cmd)) return;
        Map<String, String> map = new HashMap<>();
        Set<String> keys = values.keySet();
        for (String key : keys) {
            String value = values.getAsString(key);
            map.put(key,value);
        }
        SDKReport.report(cmd,map);
    }
}
