/*
 * Fetches two remote configurations when the main app process starts and serves typed reads from
 * them. loadOptionConfig makes a blocking GET with the app id and stores the raw JSON through
 * DataUtil only when the body's result field is 1. It then calls TaskDespatchManager.onConfigSync
 * so other tasks can react. Every getter re-parses that stored string through getGlobalConfigJson
 * and falls back to false, 0, an empty string or null when nothing is stored or the string fails
 * to parse. loadAdConfig makes a second blocking GET and replaces the static cachedAdConfig only
 * on a result of 1, so a failed fetch leaves the previous value in place.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.model.AdConfig;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigSyncTask extends TaskDespatchManager.Task {

    private static final String TAG = "ConfigTask";

    /**
     * Last successfully parsed ad config, shared by all callers. It stays null until the first
     * successful loadAdConfig and is never cleared by a failed fetch.
     */
    private static AdConfig cachedAdConfig;

    @Override
    public void onAppStartMainProcess() {
        Flog.v(TAG, " onAppStartMainProcess, so load config");
        loadOptionConfig();
        loadAdConfig();
    }

    /**
     * Without an app id or a network connection the fetch is skipped silently, and the previously
     * stored config stays in effect for the getters.
     */
    static private void loadOptionConfig() {
        String appid = (String) GlobalData.getProperties().get("kwai_app_id");
        if (TextUtils.isEmpty(appid)) {
            return;
        }
        if (!NetworkUtil.hasNetwork(GlobalData.getContext())) {
            return;
        }
        // Appends "app_id=" straight onto the base URL with no separator of its own, unlike
        // loadAdConfig, which adds "?".
        String url = Constant.getOptionConfigUrl()+"app_id="+ GlobalData.getProperties().get("kwai_app_id");
        Request.Builder request = OkHttpManager.getDefaultRequestBuild()
                .get()
                .url(url);

        try {
            Response response = OkHttpManager.getOkHttpClient(null).newCall(request.build()).execute();
            if (response != null && response.isSuccessful()) {
                try {
                    String string = response.body().string();
                    if (!TextUtils.isEmpty(string)) {
                        JSONObject jsonObject = new JSONObject(string);
                        // Only a body whose result field is 1 is stored. Any other value, or a
                        // missing field (optInt gives 0), leaves the stored config unchanged, and
                        // no sync event fires.
                        if (jsonObject.optInt("result") == 1) {
                            Flog.e(TAG, "sync config success ");
                            DataUtil.setGloablConfig(string);
                            // Fires only after storing, so onConfigSync handlers in other tasks
                            // read the new values through the getters below.
                            TaskDespatchManager.onConfigSync();
                        }
                    }
                } catch (Exception e) {
                    Flog.e(TAG, e.getMessage());
                }
            } else {
                // A non-2xx response is logged with its message and closed; the stored config is
                // left as it was.
                Flog.e(TAG, "sync config fail "+ (response != null ? response.message() : ""));
                if (response != null) {
                    response.close();
                }
            }
        } catch (IOException e) {
            Flog.e(TAG, e.getMessage());
        }
    }

    /**
     * Each getter parses the stored string afresh, so a new sync is visible on the next call. A
     * missing key or a missing config gives false.
     */
    public static boolean isAbTestEnabled() {
        JSONObject jsonObject = getGlobalConfigJson();
        if (jsonObject != null) {
            return jsonObject.optBoolean("abtest_enable", false);
        }
        return false;
    }

    public static boolean isFeedbackEnabled() {
        JSONObject jsonObject = getGlobalConfigJson();
        if (jsonObject != null) {
            return jsonObject.optBoolean("feedback_enable", false);
        }
        return false;
    }

    /**
     * Returns 0 both when the key is absent and when no config has been stored.
     */
    public static int getLiveMode() {
        JSONObject jsonObject = getGlobalConfigJson();
        if (jsonObject != null) {
            return jsonObject.optInt("live_mode", 0);
        }
        return 0;
    }

    public static boolean isHardwareDecodingEnabled() {
        JSONObject jsonObject = getGlobalConfigJson();
        if (jsonObject != null) {
            return jsonObject.optBoolean("hardware_decoding", false);
        }
        return false;
    }

    public static boolean isIdentifierCollectionEnabled() {
        JSONObject jsonObject = getGlobalConfigJson();
        if (jsonObject != null) {
            return jsonObject.optBoolean("identifier_collection", false);
        }
        return false;
    }


    public static boolean isAutoShareBackPasteEnabled() {
        JSONObject jsonObject = getGlobalConfigJson();
        if (jsonObject != null) {
            return jsonObject.optBoolean("enable_auto_share_back_paste", false);
        }
        return false;
    }



    /**
     * Returns an empty string rather than null when the value is unset; callers test it with
     * TextUtils.isEmpty.
     */
    public static String getShareBackPasteUrl() {
        JSONObject jsonObject = getGlobalConfigJson();
        if (jsonObject != null) {
            return jsonObject.optString("share_back_paste_url","");
        }
        return "";
    }

    /**
     * Null when no config is stored or when the key is missing or holds something other than a
     * JSON object.
     */
    public static JSONObject getCommunicationOperator() {
        JSONObject jsonObject = getGlobalConfigJson();
        if (jsonObject != null) {
            try {
                return jsonObject.optJSONObject("communication_operator");
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Splits the comma-separated value without trimming, so "a, b" gives "a" and " b". Java's
     * split drops trailing empty items, so "a,," gives just "a". Returns null, not an empty list,
     * when the key is missing or empty.
     */
    public static Collection<String> getPayUnsuitedOs() {
        JSONObject jsonObject = getGlobalConfigJson();
        if (jsonObject != null){
            String os = jsonObject.optString("pay_unsuited_os");
            if (!TextUtils.isEmpty(os)){
                CopyOnWriteArrayList<String> arrayList = new CopyOnWriteArrayList<>();
                String split[] = os.split(",");
                if (split != null && split.length > 0){
                    for (String temp : split){
                        arrayList.add(temp);
                    }
                    return arrayList;
                }
            }
        }
        return null;
    }

    /**
     * Returns null on an empty or malformed stored string and logs the parse error, so every
     * getter falls back to its default.
     */
    private static JSONObject getGlobalConfigJson() {
        String gloablConfig = DataUtil.getGlobalConfig();
        if (!TextUtils.isEmpty(gloablConfig)) {
            try {
                return new JSONObject(gloablConfig);
            } catch (Exception e) {
                Flog.e(TAG, e.getMessage());
            }
        }
        return null;
    }


    /**
     * Starts a background refresh and returns at once with the current cache. The caller gets the
     * result of an earlier fetch, or null, not the result of this one.
     */
    public static AdConfig fetchAdConfigAsync() {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                loadAdConfig();
            }
        });
        return cachedAdConfig;
    }

    /**
     * Blocks on the network fetch on the calling thread, then returns the cache. If the fetch
     * fails, the earlier cached value (possibly null) is returned.
     */
    public static AdConfig getAdConfig() {
        loadAdConfig();
        return cachedAdConfig;
    }

    static private void loadAdConfig() {
        // The local TAG shadows the class field, so this method's logs appear under "AdConfig".
        String TAG = "AdConfig";
        // Every exception, whether from the network or from JSON parsing, is caught and logged, so
        // callers never see a failure, only an unchanged cache.
        try {
            Request.Builder request = OkHttpManager.getDefaultRequestBuild()
                    .get()
                    .url(Constant.getAdDift() + "?app_id=" + DataUtil.getAppId());
            Response response = OkHttpManager.getOkHttpClient(null).newCall(request.build()).execute();
            if (response == null) {
                Flog.d(TAG, "request:null");
                return;
            }
            if (!response.isSuccessful()) {
                Flog.d(TAG, "request:fail/" + response.code() + " " + response.message());
                response.close();
                return;
            }
            String string = response.body().string();
            if (!TextUtils.isEmpty(string)) {
                JSONObject jsonObject = new JSONObject(string);
                if (1 == jsonObject.optInt("result")) {
                    // The new config is filled completely before it is assigned to cachedAdConfig.
                    AdConfig config = new AdConfig();
                    config.type = jsonObject.optInt("ad_product");
                    JSONArray adType = jsonObject.optJSONArray("ad_priority");
                    // types stays unset when ad_priority is missing or empty. Entries that are not
                    // numbers become 0 through optInt.
                    if (adType != null && adType.length() > 0) {
                        List<Integer> types = new ArrayList<>();
                        for (int i = 0; i < adType.length(); i++) {
                            types.add(adType.optInt(i));
                        }
                        config.types = types;
                    }
                    String ad_drift = jsonObject.optString("ad_drift");
                    if (!TextUtils.isEmpty(ad_drift)) {
                        // adDrifts stays unset when ad_drift is missing or empty, and becomes null
                        // when the whole string fails to parse.
                        config.adDrifts = parseAdDrift(ad_drift);
                    }
                    cachedAdConfig = config;
                } else {
                    Flog.d(TAG, string);
                }
            } else {
                Flog.d(TAG, "result:null");
            }
        } catch (Exception e) {
            Flog.d(TAG, "" + e);
        }
    }

    /**
     * Turns an object such as {"1": {...}, "2": {...}} into a map keyed by integer, so key "1"
     * becomes 1. Keys that are not integers, and values that do not reparse as JSON objects, are
     * skipped one at a time; an unparseable whole string gives null.
     */
    private static Map<Integer, JSONObject> parseAdDrift(String adDrift) {
        if (TextUtils.isEmpty(adDrift)) {
            return null;
        }
        try {
            Map<Integer, JSONObject> map = new HashMap<>();
            JSONObject jsonObject = new JSONObject(adDrift);
            for (Iterator<String> keys = jsonObject.keys(); keys.hasNext(); ) {
                String type = keys.next();
                String json = jsonObject.optString(type);
                try {
                    map.put(Integer.parseInt(type), new JSONObject(json));
                } catch (Exception e) {
                    // ignore
                }
            }
            return map;
        } catch (Exception e) {
            // ignore
            return null;
        }
    }

}
