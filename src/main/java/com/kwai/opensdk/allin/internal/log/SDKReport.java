/*
 * Builds the event body, queues the POST on OkHttp and returns at once; report, reportCustom and
 * reportPayBehavior only shape the params before calling send. Errors are never passed back to the
 * caller, whether they are thrown while the request is built or come back from the server.
 */
package com.kwai.opensdk.allin.internal.log;

import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends the SDK's analytics events to the log endpoint, one POST per event:
 * {"event": name, "params": {...}, "timestamp": ms}.
 */
public class SDKReport {

    private static final String TAG = "SDKReport";

    public static void report(String event, Map<String, String> params) {
        // Null params are sent as an empty object rather than left out.
        send(event, params == null ? new JSONObject() : new JSONObject(params));
    }

    /**
     * params is JSON text; it is sent as an object, or as a string when it does not parse.
     */
    public static void reportCustom(String event, String params) {
        Object value;
        try {
            // Example: the text {"a":1} is sent as an object, while abc fails to parse and is sent
            // as the string abc.
            value = new JSONObject(params);
        } catch (Exception e) {
            value = params;
        }
        send(event, value);
    }

    public static void reportPayBehavior(int price, String coinName) {
        Map<String, String> params = new HashMap<>();
        // The price is sent as decimal text, for example 600 as "600", because the params map
        // holds strings.
        params.put("price", String.valueOf(price));
        params.put("coin_name", coinName);
        report("allin_sdk_pay_behavior", params);
    }

    private static void send(final String event, Object params) {
        try {
            JSONObject body = new JSONObject();
            body.put("event", event);
            body.put("params", params);
            // The timestamp is the device's wall clock in ms, taken when send runs.
            body.put("timestamp", System.currentTimeMillis());
            Request request = OkHttpManager.getDefaultRequestBuild()
                    .post(RequestBody.create(MediaType.parse("application/json"), body.toString()))
                    .url(Constant.getLogSaveUrl() + "app_id=" + DataUtil.getAppId())
                    .build();
            // The monitor reports every call through here, so these calls bypass it.
            OkHttpManager.getOkHttpClient(false).newCall(request).enqueue(new OkHttpManager.OkHttpCallBack(TAG, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) {
                }
            }));
        } catch (Exception e) {
            // Any failure while building or enqueuing is only logged, and the event is dropped.
            Flog.e(TAG, e.getMessage());
        }
    }
}
