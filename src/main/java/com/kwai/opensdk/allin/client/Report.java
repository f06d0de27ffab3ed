/*
 * Copies the game's parameters, adds the game user id from Config when one is set, and passes the
 * event on.
 */
package com.kwai.opensdk.allin.client;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.utils.Constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the game's own events through the SDK's report path.
 */
public class Report {

    public static void report(String eventName, Map<String, String> params) {
        // Copied so the caller's map is never changed; null becomes an empty map.
        Map<String, String> extra = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        if (!TextUtils.isEmpty(Config.getUserId())) {
            extra.put(Constant.GAME_ACCOUNT_ID, Config.getUserId());
        }
        SDKReport.report(eventName, extra);
    }
}
