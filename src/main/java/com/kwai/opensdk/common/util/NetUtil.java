/*
 * get, postFrom and postFormJSON build an OkHttp request from a URL, parameters and headers, and
 * all of them end in execute. execute adds the headers and the thread's cookies, runs the call
 * synchronously on the shared CLIENT and reads the body as a string. setOnceCookie stores cookies
 * per thread, so it must be called on the same thread as the requests it should affect.
 */
package com.kwai.opensdk.common.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Blocking HTTP calls of the account SDK. Each returns the response body, or null when the call
 * fails or the server answers with an error status.
 */
public class NetUtil {

    private static final String TAG = "NetUtil";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Shared with ImageUtil, so both use one connection pool and the same 10-second connect and
     * read timeouts.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /**
     * Cookies sent with every request of the calling thread until an empty map replaces them.
     */
    private static final ThreadLocal<Map<String, String>> onceCookie = new ThreadLocal<>();

    public static void setOnceCookie(Map<String, String> cookies) {
        // The map is copied, so later changes to the caller's map do not reach requests; null
        // clears the cookies just as an empty map does.
        onceCookie.set(cookies == null ? null : new HashMap<>(cookies));
    }

    public static String get(String url, Map<String, String> params, Map<String, String> headers) {
        HttpUrl httpUrl = parse(url);
        if (httpUrl == null) {
            return null;
        }
        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
        }
        return execute(new Request.Builder().url(urlBuilder.build()), headers);
    }

    public static String postFrom(String url, Map<String, String> params, Map<String, String> headers) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        return post(url, form.build(), headers);
    }

    /**
     * Posts the params as one JSON object.
     */
    public static String postFormJSON(String url, Map<String, String> params, Map<String, String> headers) {
        // A null map becomes an empty object, so the body is "{}".
        JSONObject body = new JSONObject(params == null ? new HashMap<String, String>() : params);
        return post(url, RequestBody.create(JSON, body.toString()), headers);
    }

    private static String post(String url, RequestBody body, Map<String, String> headers) {
        HttpUrl httpUrl = parse(url);
        if (httpUrl == null) {
            return null;
        }
        return execute(new Request.Builder().url(httpUrl).post(body), headers);
    }

    private static HttpUrl parse(String url) {
        // A null or unparsable URL, including one without an http or https scheme, is logged and
        // gives null before any network work.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            Log.e(TAG, "bad url " + url);
        }
        return httpUrl;
    }

    private static String execute(Request.Builder builder, Map<String, String> headers) {
        Headers.Builder headerBuilder = new Headers.Builder();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // Headers with a null name or value are dropped; addUnsafeNonAscii lets values
                // contain non-ASCII text without rejecting them.
                if (entry.getKey() != null && entry.getValue() != null) {
                    headerBuilder.addUnsafeNonAscii(entry.getKey(), entry.getValue());
                }
            }
        }
        String cookie = buildCookie(onceCookie.get());
        if (!TextUtils.isEmpty(cookie)) {
            // A Cookie header passed by the caller is kept and the thread's cookies are appended
            // to it, e.g. "a=1" and {b=2} give one header "a=1;b=2".
            String old = headerBuilder.get("Cookie");
            headerBuilder.removeAll("Cookie");
            headerBuilder.addUnsafeNonAscii("Cookie", TextUtils.isEmpty(old) ? cookie : old + ";" + cookie);
        }
        try {
            Response response = CLIENT.newCall(builder.headers(headerBuilder.build()).build()).execute();
            try {
                // Any non-2xx status or missing body is logged with the code and URL and returns
                // null, the same result as a network error.
                if (!response.isSuccessful() || response.body() == null) {
                    Log.e(TAG, "http " + response.code() + " " + response.request().url());
                    return null;
                }
                return response.body().string();
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    private static String buildCookie(Map<String, String> cookies) {
        // A null or empty map gives null, which execute treats as no cookies; otherwise the pairs
        // are joined with ";" and no space, in the map's iteration order.
        if (cookies == null || cookies.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            if (sb.length() > 0) {
                sb.append(";");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }
}
