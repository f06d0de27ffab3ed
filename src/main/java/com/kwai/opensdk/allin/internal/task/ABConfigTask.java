/*
 * Keeps A/B test configuration for the task dispatcher: it fetches a JSON config from the server,
 * saves it in shared preferences under a global key and a per-game key, and hands each entry to
 * one of four storage processors. Each config entry carries a value and a policy, and the first
 * processor whose supportsType accepts that policy receives it. The three apply modes differ only
 * in which processor callback is used: remote fetch, local restore or per-game restore. On app
 * start only the global copy is applied, and on login a fresh fetch runs before the per-game copy
 * is loaded, so that copy is the one just saved. getValue asks the processors in list order, and
 * logout clears them all.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.storage.ABConfigStorage;
import com.kwai.opensdk.allin.internal.storage.BaseStorage;
import com.kwai.opensdk.allin.internal.storage.LocalStorage;
import com.kwai.opensdk.allin.internal.storage.MemoryStorage;
import com.kwai.opensdk.allin.internal.storage.TaskStorage;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ABConfigTask extends TaskDespatchManager.Task {
    /**
     * Shared-preference key holding the last successful server response, in its raw form.
     */
    private static final String PF_KET_AB_TEST_GLOABL_CONFIG = "PF_KET_AB_TEST_GLOABL_CONFIG";
    private static ABConfigTask instance = new ABConfigTask();
    /**
     * Checked in insertion order by applyConfig and getValue, so an earlier processor wins
     * whenever two accept the same policy or both hold a value for a key.
     */
    List<BaseStorage> processors = new ArrayList<>();

    private ABConfigTask() {
        processors.add(new ABConfigStorage());
        processors.add(new TaskStorage());
        processors.add(new LocalStorage());
        processors.add(new MemoryStorage());
    }

    public static ABConfigTask getInstance() {
        return instance;
    }


    /**
     * Reads the stored global response directly, not the processors, and returns a value only when
     * the stored policy equals type. Null key, a missing stored config, a JSON parse failure or a
     * policy mismatch all give null.
     */
    public Object getConfigValue(String key, int type) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        String content = DataUtil.getSPValue(PF_KET_AB_TEST_GLOABL_CONFIG);
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        try {
            return findConfigValue(key, type, new JSONObject(content));
        } catch (Exception e) {
            Flog.e("ABConfigManager", e.getMessage());
        }
        return null;
    }

    /**
     * Runs the HTTP call synchronously with execute(), so the lifecycle callback that triggers it
     * blocks until the response or an error arrives.
     */
    private void fetchRemoteConfig() {

        // When A/B testing is disabled, nothing is requested and the stored config is left
        // unchanged.
        if (!ConfigManager.isABTestEnable()) return;
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", (String) GlobalData.getProperties().get("kwai_app_id"));
        // game_id and game_token are added only once they are non-empty, so before login the
        // request carries only app_id.
        if (!TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            params.put("game_id", AllInSDKClient.getGameId());
        }
        if (!TextUtils.isEmpty(AllInSDKClient.getGameToken())) {
            params.put("game_token", AllInSDKClient.getGameToken());
        }
        Request.Builder request = OkHttpManager.getDefaultRequestBuild()
                .get()
                .url(OkHttpManager.buildUrl(Constant.getABUrl(), params));
        try {
            Response response = OkHttpManager.getOkHttpClient(null).newCall(request.build()).execute();
            String string = null;
            if (response != null && response.isSuccessful()) {
                // Reading the body with string() also closes it, so only the failure branch needs
                // an explicit close.
                string = response.body().string();
            } else if (response != null) {
                Flog.e("ABConfigManager", "拉取配置失败:" + response.code() + "  " + response.message());
                response.close();
            }
            if (!TextUtils.isEmpty(string)) {
                JSONObject responseJson = new JSONObject(string);
                // Only a response with result == 1 is saved, so a failed or rejected reply never
                // replaces a config stored earlier.
                if (responseJson.optInt("result") == 1) {
                    // The per-game copy is keyed by the current game id. With no logged-in game,
                    // String.format writes the key "AB_null".
                    DataUtil.saveSPValue(String.format("AB_%s", AllInSDKClient.getGameId()), string);
                    DataUtil.saveSPValue(PF_KET_AB_TEST_GLOABL_CONFIG, string);
                    // Mode 0 routes each entry to onValueChanged, marking it as freshly fetched
                    // rather than restored.
                    applyConfig(responseJson, 0);
                }
            }
        } catch (Exception e) {
            Flog.e("ABConfigManager", e.getMessage());
            Flog.logException(e);
        }

    }


    /**
     * Restores the global copy on app start with mode 1, so the processors receive setValue calls.
     */
    private void loadLocalConfig() {
        String content = DataUtil.getSPValue(PF_KET_AB_TEST_GLOABL_CONFIG);
        if (TextUtils.isEmpty(content)) {
            return;
        }
        try {
            applyConfig(new JSONObject(content), 1);
        } catch (Exception e) {
            Flog.e("ABConfigManager", e.getMessage());
        }
    }

    /**
     * Restores the copy saved for the current game id with mode 2, so the processors receive
     * onValueSet calls.
     */
    private void loadGameConfig() {
        String content = DataUtil.getSPValue(String.format("AB_%s", AllInSDKClient.getGameId()));
        if (TextUtils.isEmpty(content)) {
            return;
        }
        try {
            applyConfig(new JSONObject(content), 2);
        } catch (Exception e) {
            Flog.e("ABConfigManager", e.getMessage());
        }
    }


    /**
     * Expects {"result":1,"config":{key:{"value":...,"policy":n}}}. A missing policy reads as 0. A
     * type other than 0, 1 or 2 matches no case, so nothing is applied. A non-object entry throws,
     * which stops the remaining keys.
     */
    private void applyConfig(JSONObject json, int type) {

        if (json != null && json.optInt("result") == 1) {
            try {
                JSONObject payload = json.getJSONObject("config");
                if (payload != null) {
                    Iterator<String> keys = payload.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        JSONObject entry = payload.getJSONObject(key);
                        Object value = entry.opt("value");
                        int policy = entry.optInt("policy");
                        OUT:
                        for (BaseStorage processor : processors) {
                            switch (type) {
                                case 0:
                                    // The plain break after each case only leaves the switch, so
                                    // the next processor is tried; break OUT ends the search once
                                    // one processor has taken the key.
                                    if (processor.supportsType(policy)) {
                                        processor.onValueChanged(key, value);
                                        break OUT;
                                    }
                                    break;
                                case 1:
                                    if (processor.supportsType(policy)) {
                                        processor.setValue(key, value);
                                        break OUT;
                                    }
                                    break;
                                case 2:
                                    if (processor.supportsType(policy)) {
                                        processor.onValueSet(key, value);
                                        break OUT;
                                    }
                                    break;
                            }
                        }

                    }
                }
            } catch (Exception e) {
                Flog.e("ABConfigManager", e.getMessage());
            }
        }
    }

    /**
     * Example: with config {"k":{"value":3,"policy":2}}, findConfigValue("k", 2, json) returns 3
     * and findConfigValue("k", 1, json) returns null. The search stops at the first matching key
     * either way.
     */
    private Object findConfigValue(String key, int policy, JSONObject json) {

        if (json != null && json.optInt("result") == 1) {
            if (TextUtils.isEmpty(key)) {
                return null;
            }

            try {
                JSONObject payload = json.getJSONObject("config");
                if (payload != null) {
                    Iterator<String> keys = payload.keys();
                    while (keys.hasNext()) {
                        String innerKey = keys.next();
                        if (key.equals(innerKey)) {
                            JSONObject entry = payload.getJSONObject(innerKey);
                            Object value = entry.opt("value");
                            if (entry.optInt("policy") == policy) {
                                return value;
                            }
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
                Flog.e("ABConfigManager", e.getMessage());
            }
        }
        return null;
    }

    private void logoff() {
        // Clearing runs off the calling thread, and each processor's exception is swallowed
        // separately, so one failing clear does not skip the rest.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {

                for (BaseStorage processor : processors) {
                    try {
                        processor.clear();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    /**
     * Returns the first non-null value in processor order, or null when the A/B client reports
     * itself disabled or no processor holds the key.
     */
    public Object getValue(String key) {
        if (!ABConfigClient.getInstance().isEnable()) {
            return null;
        }
        for (BaseStorage processor : processors) {
            if (processor.getValue(key) != null) {
                return processor.getValue(key);
            }
        }
        return null;
    }


    @Override
    public void onLoginSuccess() {
        //用户登录时，拉取云控 ，并应用。
        // 然后读取用户态的数据，应用.
        Flog.v("ABConfigManager", " onLoginSuccess ,so loadConfig from server then load server local");
        // The fetch must finish before loadGameConfig, because it rewrites the per-game copy that
        // loadGameConfig then applies.
        fetchRemoteConfig();
        loadGameConfig();
    }


    @Override
    public void onForegroundAfter20MinutesMainProcess() {
        Flog.v("ABConfigManager", " onForegroundAfter20MinutesMainProcess ,so loadConfig from server");
        fetchRemoteConfig();
    }

    @Override
    public void onNetworkConnectMaiProcess() {
        Flog.v("ABConfigManager", " onNetworkConnectMaiProcess ,so loadConfig from server");

        fetchRemoteConfig();
    }

    @Override
    public void onAppStartMainProcess() {
        //恢复所有本地配置，本地配置 直接 应用；  用户态将暂存等待登录

        Flog.v("ABConfigManager", " onAppStartMainProcess ,so loadConfig from local");
        loadLocalConfig();
    }

    @Override
    public void onLogout() {
        Flog.v("ABConfigManager", " onLogout ,so logoff");
        logoff();
    }


}
