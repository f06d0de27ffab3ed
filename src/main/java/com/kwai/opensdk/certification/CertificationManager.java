/*
 * Network calls and the UI entry point for real-name certification. verifyCertificate posts a name
 * and ID number. sendHeartBeat polls user status and parses an AddictionInfo.
 * queryUserCertification fetches the certification state and records it in CertificationCache,
 * CertificationApi and GlobalConfig, falling back to the cached adult flag when no usable response
 * arrives. startCertification can run that query on a background thread first, then on the main
 * thread registers a one-shot callback and pushes a CertificationLaunchPage onto the activity's
 * overlay. Every request carries the device and app headers from buildHeaders.
 */
package com.kwai.opensdk.certification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.certification.antiaddiction.HeartBeatType;
import com.kwai.opensdk.common.ApiHostConfig;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.AppInfoUtil;
import com.kwai.opensdk.common.util.CertificationCache;
import com.kwai.opensdk.common.util.DeviceInfo;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.NetUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;
import com.kwai.opensdk.common.util.ResourceManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 实名认证管理类
 */
public class CertificationManager {
    /**
     * Runs synchronously and returns the raw response text. Returns null when context is null,
     * when gameId, gameToken, id or realName is empty, or when there is no network type; appId is
     * not checked.
     */
    public static String verifyCertificate(Context context, String appId, String gameId, String gameToken, String realName, String id) {
        if (context == null || TextUtils.isEmpty(gameId)
                || TextUtils.isEmpty(gameToken)
                || TextUtils.isEmpty(id)
                || TextUtils.isEmpty(realName)) {
            // Only the emptiness of the token, ID number and name is logged, not their values.
            Log.e("CertificationManager", " verifyCertificate fail" + context + " " + appId + " " + gameId
                    + " gameTokenEmpty " + TextUtils.isEmpty(gameToken)
                    + " idEmpty " + TextUtils.isEmpty(id) + " realNameEmpty " + TextUtils.isEmpty(realName));
            return null;
        }
        // A null network type is treated as offline.
        String networkType = NetworkUtil.getNetWorkType(context);
        if (networkType == null) {
            Log.e("CertificationManager", " verifyCertificate fail, has no network");
            return null;
        }
        String url = ApiHostConfig.getBaseUrl() + "/game/certificate/verify";

        Map<String, String> cookies = new HashMap<>();
        cookies.put("app_id", appId);
        cookies.put("game_id", gameId);
        cookies.put("game_token", gameToken);

        Map<String, String> datas = new HashMap<>();
        datas.put("id_number", id);
        datas.put("real_name", realName);
        // The ids and token go to NetUtil as cookies set just before the post and replaced with an
        // empty map right after it; the ID number and name travel in the form body.
        NetUtil.setOnceCookie(cookies);
        String result = NetUtil.postFrom(url, datas, buildHeaders(context));
        NetUtil.setOnceCookie(new HashMap<String, String>());
        return result;
    }

    /**
     * Needs a non-null context, a non-empty appId and a gameToken with non-empty game id and
     * token. Returns null on bad input, no network, an empty response, a result other than 1, or a
     * parse error.
     */
    public static AddictionInfo sendHeartBeat(Context context, String appId, HeartBeatType heartBeatType, GameToken gameToken) {
        if (context == null || TextUtils.isEmpty(appId)
                || gameToken == null
                || TextUtils.isEmpty(gameToken.getGameId())
                || TextUtils.isEmpty(gameToken.getGameToken())) {
            Log.e("CertificationManager", " send heart beat fail" + context + " " + appId + " " + heartBeatType + " " + gameToken);
            return null;
        }
        String networkType = NetworkUtil.getNetWorkType(context);
        if (networkType == null) {
            Log.e("CertificationManager", " send heart beat fail, has no network");
            return null;
        }
        // For example, appId "123" gives base + "/game/user-status?app_id=123", with "&type=" plus
        // the type value added only when heartBeatType is non-null.
        String url = ApiHostConfig.getBaseUrl() + "/game/user-status?app_id=" + appId;
        if (heartBeatType != null) {
            url += "&type=" + heartBeatType.getValue();
        }
        Map<String, String> cookies = new HashMap<>();
        cookies.put("game_id", gameToken.getGameId());
        cookies.put("game_token", gameToken.getGameToken());
        // Here the game id and token travel in a Cookie header built by buildCookieHeaders rather
        // than through NetUtil's cookie setter.
        String result = NetUtil.get(url, null, buildCookieHeaders(context, cookies));
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.optInt("result") == 1) {
                    // getJSONObject throws when "actions" or "addiction" is missing; the catch
                    // below turns that into a null return.
                    JSONObject actions = jsonObject.getJSONObject("actions");
                    if (actions != null) {
                        JSONObject addictionObject = actions.getJSONObject("addiction");
                        AddictionInfo addictionInfo = AddictionInfo.toAddictionInfo(addictionObject);
                        // The server interval overrides the parsed value only when it is positive;
                        // zero or missing leaves AddictionInfo's own value.
                        if (addictionInfo != null && jsonObject.optLong("interval") > 0) {
                            addictionInfo.setInterval(jsonObject.optLong("interval"));
                        }
                        return addictionInfo;
                    }
                }
            } catch (Exception e) {
                Log.e("CertificationManager", "send heart beat error:" + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Always returns a result. Code 1 means the server answered with result 1, any other server
     * result is copied as-is, -1001 means missing parameters, -1000 means no network, and -10002
     * means an empty or unparseable response.
     */
    public static CertificationResult queryUserCertification(Context context, String appId, String gameId, String gameToken) {
        CertificationResult result = new CertificationResult();
        if (TextUtils.isEmpty(appId)
                || TextUtils.isEmpty(gameId)
                || TextUtils.isEmpty(gameToken)) {
            if (GlobalConfig.isDebug()) {
                Log.e("CertificationManager", " appId is " + appId + " gameId " + gameId
                        + " gameTokenEmpty " + TextUtils.isEmpty(gameToken));
            }
            result.setCode(-1001);
            result.setMessage(ResourceManager.getString(context, "kwai_certification_error_no_param"));
            return result;
        }
        String networkType = NetworkUtil.getNetWorkType(context);
        if (networkType == null) {
            result.setCode(-1000);
            result.setMessage(ResourceManager.getString(context, "kwai_certification_error_no_network"));
            return result;
        }
        String url = ApiHostConfig.getBaseUrl() + "/game/user_info";
        // Unlike verifyCertificate, the ids and token are sent here as query parameters.
        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);
        String response = NetUtil.get(url, params, buildHeaders(context));
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject responseObject = new JSONObject(response);
                if (responseObject.optInt("result") == 1) {
                    result.setCode(1);
                    result.setCertificated(responseObject.optBoolean("certificated"));
                    result.setAdult(responseObject.optBoolean("adult"));
                } else {
                    result.setCode(responseObject.optInt("result"));
                }
                // The certified mark is written only for certificated users, while save records
                // the adult flag every time; both are keyed by game id and channel.
                if (result.isCertified()) {
                    CertificationCache.markCertified(context, gameId, CertificationApi.channel);
                }
                CertificationCache.save(context, gameId, result.isAdult(), CertificationApi.channel);
                CertificationApi.cacheResult(gameId, result);
                // State 1 means adult and 2 means not adult.
                GlobalConfig.setCertificationState(result.isAdult() ? 1 : 2);
                return result;
            } catch (Throwable e) {
                Log.e("CertificationManager", " queryUserCertification " + e.toString());
            }
        }
        result.setCode(-10002);
        result.setMessage(ResourceManager.getString(context, "kwai_certification_error_timeout"));
        // Fallback: cached adult gives state 1, cached non-adult gives 2, and no cache gives 0,
        // while the result still reports -10002.
        if (CertificationCache.hasCache(context, gameId, CertificationApi.channel)) {
            GlobalConfig.setCertificationState(CertificationCache.isCachedAdult(context, gameId, CertificationApi.channel) ? 1 : 2);
        } else {
            GlobalConfig.setCertificationState(0);
        }
        return result;
    }

    /**
     * Returns at once and does its work on AsyncTask's executor. With queryFirst, a certificated
     * user gets success without any UI, and a code other than 1 is reported as a failure;
     * otherwise the launch page opens.
     */
    public static void startCertification(final Activity activity, final CertificationCallback callback,
                                          final String appId, final String gameId, final String gameToken, final boolean queryFirst) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Handler uiHandler = new Handler(Looper.getMainLooper());
                if (queryFirst) {
                    final CertificationResult result = queryUserCertification(CertificationApi.getContext(), appId, gameId, gameToken);
                    // certificated is set only when the server result is 1, so this branch also
                    // means code 1.
                    if (result != null && result.isCertificated()) {
                        if (callback != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCertificationSuccess();
                                }
                            });
                        }
                        return;
                    }
                    if (result == null) {
                        if (callback != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCertificationFailure(-102, ResourceManager.getString(CertificationApi.getContext(),
                                            "kwai_certification_error_no_network"));
                                }
                            });
                        }
                        return;
                    }
                    // For example, no network gives code -1000 with the no-network message; code 1
                    // with certificated false falls through to show the launch page.
                    if (result != null && result.code != 1) {
                        if (callback != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCertificationFailure(result.code, result.message);
                                }
                            });
                        }
                        return;
                    }
                }
                // Views are built on the main looper because this runnable itself runs on a
                // background thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The wrapper removes itself from CertificationApi after either outcome,
                        // so it stays registered only until its first result.
                        CertificationCallback certificationCallback = new CertificationCallback() {
                            @Override
                            public void onCertificationSuccess() {
                                if (callback != null) {
                                    callback.onCertificationSuccess();
                                }
                                CertificationApi.removeCallback(this);
                            }

                            @Override
                            public void onCertificationFailure(int code, String message) {
                                if (callback != null) {
                                    callback.onCertificationFailure(code, message);
                                }
                                CertificationApi.removeCallback(this);
                            }
                        };
                        CertificationApi.addCallback(certificationCallback);
                        // The ids and token are handed to the launch page through extra_* keys.
                        Intent intent = new Intent();
                        intent.putExtra("extra_appid", appId);
                        intent.putExtra("extra_game_token", gameToken);
                        intent.putExtra("extra_game_id", gameId);
                        CertificationLaunchPage launchPage = new CertificationLaunchPage(activity, intent);
                        // An existing overlay for this activity is reused, so a repeated call
                        // stacks the new page onto it.
                        CertificationFrameView certificationFrameView = CertificationFrameView.findFor(activity);
                        if (certificationFrameView == null) {
                            certificationFrameView = CertificationFrameView.create(activity);
                        }
                        certificationFrameView.push(launchPage);
                    }
                });
            }
        });
    }

    /**
     * network-type is looked up again for every request. The channel header is "sogame_oauth" only
     * for the "sogame_game" channel and "ks" otherwise, including an empty channel. gid is added
     * only when non-empty. locale is language_country, so "en_US", or "en_" when the country is
     * empty.
     */
    private static Map<String, String> buildHeaders(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("device-id", GlobalConfig.getDeviceId(context));
        headers.put("os-version", android.os.Build.VERSION.RELEASE);
        headers.put("device-model", DeviceInfo.getDeviceModel());
        headers.put("network-type", NetworkUtil.getNetWorkType(context));
        headers.put("sdk-version", CertificationApi.sdkVersion);
        headers.put("app-version", AppInfoUtil.getVersionName(context));
        headers.put("package", context.getPackageName() + "");
        headers.put("app-version-code", AppInfoUtil.getVersionCode(context) + "");
        headers.put("os", "android");
        headers.put("user-agent", "game-cloud-sdk");
        if (!TextUtils.isEmpty(CertificationApi.channel) && CertificationApi.channel.equals("sogame_game")) {
            headers.put("channel", "sogame_oauth");
        } else {
            headers.put("channel", "ks");
        }
        if (!TextUtils.isEmpty(GlobalConfig.getGid())) {
            headers.put("gid", GlobalConfig.getGid());
        }
        headers.put("locale", Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());
        return headers;
    }

    /**
     * Cookies are joined as key=value separated by ";" with the trailing ";" removed. For example,
     * game_id=g1 and game_token=t give "game_id=g1;game_token=t", in HashMap iteration order. A
     * null or empty map adds no Cookie header.
     */
    public static Map<String, String> buildCookieHeaders(Context context, Map<String, String> cookies) {
        Map<String, String> headers = buildHeaders(context);
        if (cookies == null) {
            cookies = new HashMap<>();
        }
        if (cookies != null && cookies.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : cookies.entrySet()) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(entry.getValue());
                sb.append(";");
            }
            sb.deleteCharAt(sb.length() - 1);
            headers.put("Cookie", sb.toString());
        }
        return headers;
    }
}
