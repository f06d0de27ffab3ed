/*
 * Central HTTP setup: one lazily built pair of clients, a request builder preloaded with device
 * headers, a query-string builder, and a callback wrapper that logs failures and closes responses.
 * Callers take a builder, add the url and method, pick the monitored or plain client, and enqueue
 * the call with an OkHttpCallBack.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.monitor.MonitorInterceptor;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds the SDK's one OkHttp client, which passes every call through MonitorInterceptor.
 */
public class OkHttpManager {

    private static OkHttpClient sPlainClient;
    private static OkHttpClient sClient;

    /**
     * @param monitored null or true: the SDK's client; false: the same client without the
     *                  monitor, for the report path that the monitor itself feeds.
     */
    public static synchronized OkHttpClient getOkHttpClient(Boolean monitored) {
        // Both clients are built together under the lock, so checking sClient alone covers both;
        // newBuilder makes the monitored client share the plain client's pools.
        if (sClient == null) {
            sPlainClient = new OkHttpClient();
            sClient = sPlainClient.newBuilder().addInterceptor(new MonitorInterceptor()).build();
        }
        return Boolean.FALSE.equals(monitored) ? sPlainClient : sClient;
    }

    /**
     * A new builder that carries the device headers; the caller adds the method and url.
     */
    public static Request.Builder getDefaultRequestBuild() {
        Request.Builder builder = new Request.Builder();
        addHeader(builder, "sdk-version", Constant.VERSION);
        addHeader(builder, "device-id", DataUtil.getDeviceId());
        addHeader(builder, "gid", DataUtil.getGlobalId());
        addHeader(builder, "oaid", DataUtil.getOaId());
        return builder;
    }

    private static void addHeader(Request.Builder builder, String name, String value) {
        // Empty or null values add no header, so with no stored OAID there is no oaid header;
        // header() replaces any earlier value of the same name.
        if (!TextUtils.isEmpty(value)) {
            builder.header(name, value);
        }
    }

    /**
     * Appends the params, URL-encoded, to a base that already ends in "?". Null values are left out.
     */
    public static String buildUrl(String baseUrl, Map<String, String> params) {
        StringBuilder url = new StringBuilder(baseUrl);
        boolean first = true;
        // Pairs follow the map's iteration order; an empty map returns the base unchanged.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (!first) {
                url.append('&');
            }
            url.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
            first = false;
        }
        return url.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Hands the result on to the wrapped callback, logs failures under the tag and closes the
     * response afterwards.
     */
    public static class OkHttpCallBack implements Callback {

        private final String tag;
        private final Callback callback;

        public OkHttpCallBack(String tag, Callback callback) {
            this.tag = tag;
            this.callback = callback;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            // Failures are logged under the caller's tag before the wrapped callback runs.
            Flog.e(tag, "request failed: " + e.getMessage());
            callback.onFailure(call, e);
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            try {
                callback.onResponse(call, response);
            } finally {
                // The response is closed even if the wrapped callback throws, so the callback must
                // read the body inside onResponse, not after it returns.
                response.close();
            }
        }
    }
}
