/*
 * Sends synchronous HTTP requests to the pass host and the game host for phone login, token
 * refresh, anonymous and code login, live-stream authorization, account binding and logout. Every
 * request method first checks its arguments and that NetworkUtil reports a network type, then
 * attaches the headers from getCommonHeaders and posts or gets through NetUtil. The four pass-host
 * methods set a one-request cookie map before posting, clear it afterwards and return the raw
 * response text. The game-host methods read the JSON "result" field, where 1 means success, into
 * LoginResponse, LiveInfo or GameBindKwaiResponse. Local failures use -1001 (missing arguments),
 * -1000 (no network type) and -10002 (empty or unparseable answer), and getErrorMessage turns any
 * code into display text.
 */
package com.kwai.opensdk.gametoken;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.game.GameBindKwaiResponse;
import com.kwai.opensdk.certification.CertificationApi;
import com.kwai.opensdk.common.ApiHostConfig;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.CertificationInfo;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.ServerTime;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.AppInfoUtil;
import com.kwai.opensdk.common.util.CertificationCache;
import com.kwai.opensdk.common.util.DeviceInfo;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.NetUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.LoginResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 请求游戏token api
 */
public class GameTokenManager {
    /**
     * 获取手机验证码
     *
     * @param context     context
     * @param countryCode countryCode
     * @param phone       phone
     * @return String
     */
    public static String requestMobileCode(Context context, String countryCode, String phone) {
        // Bad input yields an empty string, the same value a failed or empty server answer yields,
        // so callers cannot tell the two cases apart.
        if (context == null || TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phone)) {
            // Only says which of countryCode or phone is empty; the values themselves are not
            // logged.
            Log.e("GameTokenManager", " requestMobileCode error" + (TextUtils.isEmpty(countryCode) ? " countryCode is null " : "  ") + " " + (TextUtils.isEmpty(phone) ? " phone is null " : ""));
            return "";
        }

        // A null network type is treated as offline, and the method returns "" without sending
        // anything.
        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return "";
        }
        String url = ApiHostConfig.getPassHost() + "/pass/kuaishou/sms/requestMobileCode";

        // Device id and language (for example "zh-CN") are sent as a cookie, not as form fields.
        Map<String, String> sessionMap = new HashMap<>();
        sessionMap.put("did", GlobalConfig.getDeviceId(context));
        sessionMap.put("language", Locale.getDefault().getLanguage()
                + "-" + Locale.getDefault().getCountry());

        // Must run before postFrom so the cookie goes out with this request; the empty map set
        // after the post keeps it off later NetUtil requests.
        NetUtil.setOnceCookie(sessionMap);

        Map<String, String> params = new HashMap<>();
        // "sid" and "type" are fixed literals sent unchanged on every call; only countryCode and
        // phone come from the caller.
        params.put("sid", "kuaishou.oauth");
        params.put("type", "53");
        params.put("countryCode", countryCode);
        params.put("phone", phone);

        Map<String, String> headers = getCommonHeaders(context);

        // The response body is returned unparsed; the caller must read any result code or error
        // from this text itself.
        String result = NetUtil.postFrom(url, params, headers);

        // Resets the one-request cookie. It runs only if postFrom returns normally.
        NetUtil.setOnceCookie(new HashMap<String, String>());

        return result;
    }

    /**
     * 手机号短信登录
     *
     * @param context     context
     * @param countryCode countryCode
     * @param phone       phone
     * @param smsCode     smsCode
     * @return String
     */
    public static String loginByMobileCode(Context context, String countryCode, String phone,
                                           String smsCode) {
        // smsCode is required here in addition to the fields requestMobileCode checks.
        if (context == null || TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(phone)
                || TextUtils.isEmpty(smsCode)) {
            Log.e("GameTokenManager", " getTokenByMobileCode error" + (TextUtils.isEmpty(countryCode) ? " countryCode is null " : "  ") + " " + (TextUtils.isEmpty(phone) ? " phone is null " : "") + " " + (TextUtils.isEmpty(smsCode) ? " smsCode is null " : ""));
            return "";
        }

        // Same offline check as the other pass-host calls: no request is made and "" is returned.
        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return "";
        }
        String url = ApiHostConfig.getPassHost() + "/pass/kuaishou/login/mobileCode";

        // Same cookie setup and teardown as requestMobileCode, wrapped around a different
        // endpoint.
        Map<String, String> sessionMap = new HashMap<>();
        sessionMap.put("did", GlobalConfig.getDeviceId(context));
        sessionMap.put("language", Locale.getDefault().getLanguage()
                + "-" + Locale.getDefault().getCountry());

        NetUtil.setOnceCookie(sessionMap);

        Map<String, String> params = new HashMap<>();
        params.put("sid", "kuaishou.oauth");
        params.put("countryCode", countryCode);
        params.put("phone", phone);
        params.put("smsCode", smsCode);
        // "createId" is always sent as the literal string "true".
        params.put("createId", "true");

        Map<String, String> headers = getCommonHeaders(context);

        // The raw login answer goes back to the caller unparsed, exactly as the server sent it.
        String result = NetUtil.postFrom(url, params, headers);

        NetUtil.setOnceCookie(new HashMap<String, String>());

        return result;
    }


    /**
     * 根据targetUserId登录
     *
     * @param context        context
     * @param countryCode    countryCode
     * @param phone          phone
     * @param multiUserToken multiUserToken
     * @param targetUserId   targetUserId
     * @return String
     */
    public static String loginByTargetUser(Context context, String countryCode, String phone,
                                           String multiUserToken, String targetUserId) {
        // countryCode is not among the required fields here, so it can go into the form as null or
        // empty while the other three must be non-empty.
        if (context == null || TextUtils.isEmpty(phone) || TextUtils.isEmpty(multiUserToken)
                || TextUtils.isEmpty(targetUserId)) {
            Log.e("GameTokenManager", " getTokenByTargetId error " + (TextUtils.isEmpty(phone) ? " phone is null " : "") + " " + (TextUtils.isEmpty(multiUserToken) ? " multiUserToken is null" : "") + " " + (TextUtils.isEmpty(targetUserId) ? " targetUserId is null" : ""));
            return "";
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return "";
        }
        // Uses the multi-user-token endpoint of the pass host, with the same cookie handling as
        // the two methods above.
        String url = ApiHostConfig.getPassHost() + "/pass/kuaishou/login/multiUserToken";

        Map<String, String> sessionMap = new HashMap<>();
        sessionMap.put("did", GlobalConfig.getDeviceId(context));
        sessionMap.put("language", Locale.getDefault().getLanguage()
                + "-" + Locale.getDefault().getCountry());

        NetUtil.setOnceCookie(sessionMap);

        Map<String, String> params = new HashMap<>();
        params.put("sid", "kuaishou.oauth");
        params.put("countryCode", countryCode);
        params.put("phone", phone);
        params.put("multiUserToken", multiUserToken);
        // targetUserId and multiUserToken are passed through exactly as given.
        params.put("targetUserId", targetUserId);

        Map<String, String> headers = getCommonHeaders(context);

        String result = NetUtil.postFrom(url, params, headers);

        NetUtil.setOnceCookie(new HashMap<String, String>());

        return result;
    }

    /**
     * 手机号快速登录
     *
     * @param context  context
     * @param token    token
     * @param appId    appId
     * @param pwFree   type
     * @return String
     */
    public static String phoneQuickLogin(Context context, String token, String appId,
                                         PWFreeType pwFree) {

        // appId is not checked, so it may be sent as null or empty; only token and pwFree are
        // required.
        if (context == null || TextUtils.isEmpty(token) || pwFree == null) {
            Log.e("GameTokenManager", " phoneQuickLogin error " + (TextUtils.isEmpty(token)
                    ? "token is null" : "") + " " + (pwFree == null ? "type is null" : ""));
            return "";
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return "";
        }
        String url = ApiHostConfig.getPassHost() + "/pass/kuaishou/login/quick";

        Map<String, String> sessionMap = new HashMap<>();
        sessionMap.put("did", GlobalConfig.getDeviceId(context));
        sessionMap.put("language", Locale.getDefault().getLanguage()
                + "-" + Locale.getDefault().getCountry());

        NetUtil.setOnceCookie(sessionMap);

        // The capacity of 3 is only a starting size; the map grows to hold the six entries put
        // below.
        Map<String, String> params = new HashMap<>(3);
        params.put("sid", "kuaishou.oauth");
        params.put("token", token);
        params.put("appId", appId);

        // The enum is sent as the decimal string of its getValue() number.
        params.put("type", String.valueOf(pwFree.getValue()));

        params.put("createId", "true");
        // "kpn" comes from KwaiAPIFactory.getAppId(), not from the appId argument, so the two may
        // differ.
        params.put("kpn", KwaiAPIFactory.getAppId());
        Map<String, String> headers = getCommonHeaders(context);

        // The quick-login answer is returned raw, and the cookie is cleared after it.
        String result = NetUtil.postFrom(url, params, headers);

        NetUtil.setOnceCookie(new HashMap<String, String>());

        return result;
    }

    /**
     * 验证gameToken， 返回游戏内用户名
     *
     * @param context   context
     * @param appId     appId
     * @param gameId    gameId
     * @param gameToken gameToken
     * @return String
     */
    public static String fetchUserName(Context context, String appId, String gameId,
                                       String gameToken) {
        // Unlike the pass-host methods, this one does not check context for null before using it.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            if (GlobalConfig.isDebug()) {
                // The token is printed only when it is null or empty; any real token is replaced
                // by "***" in the debug log.
                Log.e("GameTokenManager", " appId is " + appId + " gameId " + gameId + " gameToken " + (TextUtils.isEmpty(gameToken) ? gameToken : "***"));
            }
            return "";
        }
        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return "";
        }

        // Game-host endpoint that takes the game token and answers with the in-game user name.
        String url = ApiHostConfig.getGameHost() + "/game/user_info";

        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);

        Map<String, String> headers = getCommonHeaders(context);

        // Sent as a GET with the same three parameters; only "user_name" is read from the answer.
        String result = NetUtil.get(url, params, headers);

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A missing "user_name" key gives "" through the default of optString.
                return jsonObject.optString("user_name", "");
            } catch (Throwable e) {
                Log.e("GameTokenManager", " verificationGameToken " + e.toString());
            }
        }
        return "";
    }

    /**
     * 刷新游戏token
     *
     * @param context      context
     * @param appId        appId
     * @param gameId       gameId
     * @param refreshToken refreshToken
     * @param tourist      tourist
     * @param standAlone   standAlone
     * @return LoginResponse
     */
    public static LoginResponse refreshGameToken(Context context, String appId, String gameId, String refreshToken, boolean tourist, boolean standAlone) {
        // Unlike anonymousLogin, bad input here yields null rather than a response object carrying
        // -1001.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(refreshToken)) {
            if (GlobalConfig.isDebug()) {
                Log.e("GameTokenManager", " appId is " + appId + " gameId " + gameId + " refreshToken " + (TextUtils.isEmpty(refreshToken) ? refreshToken : "***"));
            }
            return null;
        }

        // No network type also returns null, so callers must null-check the result.
        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return null;
        }

        String url = ApiHostConfig.getGameHost() + "/game/refresh_token";

        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("refresh_token", refreshToken);

        Map<String, String> headers = getCommonHeaders(context);

        // Form post of app_id, game_id and refresh_token to the refresh endpoint.
        String result = NetUtil.postFrom(url, params, headers);

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                LoginResponse loginResponse = new LoginResponse();
                // A missing "result" reads as 0, which getErrorMessage treats as a server error.
                int errorCode = jsonObject.optInt("result");
                loginResponse.setResultCode(errorCode);
                loginResponse.setErrorMsg(jsonObject.optString("error_msg"));
                // Only result 1 builds a token; any other code returns the response with its code
                // and message and no token set.
                if (jsonObject.optInt("result", 0) == 1) {
                    String gToken = jsonObject.optString("game_token");
                    String gTokenSign = jsonObject.optString("token_sign");
                    // A missing "ts" reads as 0 and is still passed to syncServerTime.
                    long ts = jsonObject.optLong("ts");

                    String addictionJson = jsonObject.optString("addiction");
                    String certificationJson = jsonObject.optString("certification");
                    // Server time is synced before the token and its nested info are built, so it
                    // happens even if the nested JSON later fails to parse.
                    ServerTime.getInstance().syncServerTime(context, ts);

                    // gameId, tourist and standAlone come from the caller's arguments, not from
                    // the server answer; only the token and its sign come from the answer.
                    GameToken gameToken = new GameToken(gameId, gToken, gTokenSign, tourist, standAlone);
                    if (!TextUtils.isEmpty(addictionJson)) {
                        // Addiction info arrives as a JSON string inside the answer. If it is not
                        // valid JSON, the throw reaches the outer catch, and the whole method
                        // returns null even though the server reported success.
                        AddictionInfo addictionInfo = AddictionInfo.toAddictionInfo(new JSONObject(addictionJson));
                        if (addictionInfo != null) {
                            gameToken.setAddictionInfo(addictionInfo);
                        }
                    }
                    if (!TextUtils.isEmpty(certificationJson)) {
                        // Certification info is parsed the same way; a null from
                        // toCertificationInfo just leaves the field unset.
                        CertificationInfo certificationInfo = CertificationInfo.toCertificationInfo(new JSONObject(certificationJson));
                        if (certificationInfo != null) {
                            gameToken.setCertificationInfo(certificationInfo);
                        }
                    }
                    loginResponse.setGameToken(gameToken);
                }
                // Returned for every parsed answer, whether it succeeded or not.
                return loginResponse;
            } catch (Throwable e) {
                Log.e("GameTokenManager", " verificationGameToken " + e.toString());
            }
        }
        // null means the body was empty or could not be read as JSON.
        return null;
    }

    /**
     * 刷新游戏token
     *
     * @param context      context
     * @param appId        appId
     * @param gameId       gameId
     * @param refreshToken refreshToken
     * @param tourist      tourist
     * @param standAlone   standAlone
     * @return GameToken
     */
    public static GameToken refreshGameTokenInfo(Context context, String appId, String gameId, String refreshToken, boolean tourist, boolean standAlone) {
        // Reuses refreshGameToken. A null there means bad input, no network, or an empty or
        // unparseable answer.
        LoginResponse loginResponse = refreshGameToken(context, appId, gameId, refreshToken, tourist, standAlone);
        if (loginResponse == null) {
            return null;
        }

        // refreshGameToken sets a token only when the server result is 1.
        return loginResponse.getGameToken();
    }

    /**
     * anonymousLogin 匿名登录
     *
     * @param context     context
     * @param appId       appId
     * @param standAlone  standAlone
     * @return LoginResponse
     */
    public static LoginResponse anonymousLogin(Context context, String appId, boolean standAlone) {
        // The response is created first, so every exit returns a non-null object whose result code
        // tells what happened.
        LoginResponse loginResponse = new LoginResponse();
        if (TextUtils.isEmpty(appId)) {
            // -1001 means missing arguments, and getErrorMessage maps it to the parameter-error
            // text.
            loginResponse.setResultCode(-1001);
            return loginResponse;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            // -1000 means no network type, and getErrorMessage maps it to the check-network text.
            loginResponse.setResultCode(-1000);
            return loginResponse;
        }
        String url = ApiHostConfig.getGameHost() + "/game/anonymous";

        Map<String, String> params = new HashMap<>(1);
        // Only app_id is sent; game_id and the refresh token come back from the server.
        params.put("app_id", appId);

        Map<String, String> headers = getCommonHeaders(context);

        String result = NetUtil.postFrom(url, params, headers);

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);

                // Defaults to 0 when "result" is absent, so a JSON answer without it reads as a
                // server error rather than -10002.
                int errorCode = jsonObject.optInt("result", 0);
                String msg = jsonObject.optString("error_msg");
                loginResponse.setResultCode(errorCode);
                loginResponse.setErrorMsg(msg);
                // Only result 1 builds a token. Other codes return the response with its code and
                // message and no token.
                if (errorCode == 1) {
                    long ts = jsonObject.optLong("ts");
                    String addictionJson = jsonObject.optString("addiction");
                    // Server time is synced before the token is built.
                    ServerTime.getInstance().syncServerTime(context, ts);

                    // A stand-alone login is not a tourist one, and any other anonymous login is.
                    GameToken gameToken = new GameToken(jsonObject.optString("game_id"),
                            jsonObject.optString("game_token"),
                            jsonObject.optString("token_sign", ""), !standAlone, standAlone);
                    // The refresh token is stored under the game_id from the answer, before the
                    // addiction JSON is parsed.
                    CertificationCache.saveRefreshToken(context, jsonObject.optString("game_id"),
                            jsonObject.optString("refresh_token"), "kwai");
                    if (!TextUtils.isEmpty(addictionJson)) {
                        // If the addiction string is not valid JSON, the catch below turns the
                        // result into -10002, although the refresh token has already been stored.
                        // Certification info is not read on this path.
                        AddictionInfo addictionInfo = AddictionInfo.toAddictionInfo(new JSONObject(addictionJson));
                        if (addictionInfo != null) {
                            gameToken.setAddictionInfo(addictionInfo);
                        }
                    }
                    loginResponse.setGameToken(gameToken);
                }
                return loginResponse;
            } catch (Throwable e) {
                Log.e("GameTokenManager", " verificationGameToken " + e.toString());
            }
        }
        // Reached on an empty body or any parse failure, and overwrites whatever code was set
        // before the throw.
        loginResponse.setResultCode(-10002);
        return loginResponse;
    }

    /**
     * Exchanges an authorization code for a game token. It uses the same result codes as
     * anonymousLogin.
     */
    public static LoginResponse loginWithCode(Context context, String appId, String code, boolean tourist, boolean standAlone) {
        LoginResponse loginResponse = new LoginResponse();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(code)) {
            loginResponse.setResultCode(-1001);
            return loginResponse;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            loginResponse.setResultCode(-1000);
            return loginResponse;
        }
        // appId goes into the query string as given, without encoding; the code travels in the
        // body.
        String url = ApiHostConfig.getGameHost() + "/game/login?platform=ks&app_id=" + appId;

        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);

        Map<String, String> headers = getCommonHeaders(context);

        // Uses postFormJSON rather than postFrom, the same call authLive and bindAccount make for
        // their code exchange.
        String result = NetUtil.postFormJSON(url, params, headers);

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A missing "result" reads as 0, the server-error code.
                int errorCode = jsonObject.optInt("result", 0);
                String msg = jsonObject.optString("error_msg");
                loginResponse.setResultCode(errorCode);
                loginResponse.setErrorMsg(msg);
                if (errorCode == 1) {
                    long ts = jsonObject.optLong("ts");
                    String addictionJson = jsonObject.optString("addiction");
                    String certificationJson = jsonObject.optString("certification");
                    ServerTime.getInstance().syncServerTime(context, ts);

                    // The tourist and standAlone flags are the caller's own values, unlike
                    // anonymousLogin, which derives them from standAlone.
                    GameToken gameToken = new GameToken(jsonObject.optString("game_id"),
                            jsonObject.optString("game_token"),
                            jsonObject.optString("token_sign", ""), tourist, standAlone);
                    // Either nested parse can throw into the catch, and the method then reports
                    // -10002.
                    if (!TextUtils.isEmpty(addictionJson)) {
                        AddictionInfo addictionInfo = AddictionInfo.toAddictionInfo(new JSONObject(addictionJson));
                        if (addictionInfo != null) {
                            gameToken.setAddictionInfo(addictionInfo);
                        }
                    }
                    if (!TextUtils.isEmpty(certificationJson)) {
                        CertificationInfo certificationInfo = CertificationInfo.toCertificationInfo(new JSONObject(certificationJson));
                        if (certificationInfo != null) {
                            gameToken.setCertificationInfo(certificationInfo);
                        }
                    }
                    loginResponse.setGameToken(gameToken);
                    // The refresh token is saved last, so it is not saved when the addiction or
                    // certification parse throws first.
                    CertificationCache.saveRefreshToken(context, jsonObject.optString("game_id"),
                            jsonObject.optString("refresh_token"), "kwai");
                }
                return loginResponse;
            } catch (Throwable e) {
                Log.e("GameTokenManager", " verificationGameToken " + e.toString());
            }
        }
        // Empty or unreadable answers end here with -10002.
        loginResponse.setResultCode(-10002);
        return loginResponse;
    }


    /**
     * 获取直播或观看直播的token
     *
     * @param context   context
     * @param appId     appId
     * @param gameId    gameId
     * @param gameToken gameToken
     * @param isLive    true 为直播，false 为观看直播
     * @return LiveInfo
     */
    public static LiveInfo getLiveToken(Context context, String appId, String gameId, String gameToken, boolean isLive) {
        // Created up front so that every exit returns a LiveInfo carrying a result code.
        LiveInfo liveInfo = new LiveInfo();
        // All three identifiers are required here, unlike authLive, which needs only appId and
        // code.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            liveInfo.setResultCode(-1001);
            return liveInfo;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            liveInfo.setResultCode(-1000);
            return liveInfo;
        }
        String url;
        // isLive chooses between the broadcast endpoint and the watch endpoint; the parameters are
        // the same for both.
        if (isLive) {
            url = ApiHostConfig.getGameHost() + "/game/live/token";
        } else {
            url = ApiHostConfig.getGameHost() + "/game/watch-live/token";
        }
        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);

        Map<String, String> headers = getCommonHeaders(context);

        // A GET request. Parsing is shared with refreshWatchLiveInfo through readLiveInfo.
        String result = NetUtil.get(url, params, headers);

        return readLiveInfo(result, liveInfo);
    }

    /**
     * The live info of a live or watch-live answer, or -10002 when the answer is empty or unreadable.
     */
    private static LiveInfo readLiveInfo(String result, LiveInfo liveInfo) {
        // Fills and returns the same LiveInfo object the caller created, instead of making a new
        // one.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // A missing "result" reads as 0, which is a server error for getErrorMessage.
                int errorCode = jsonObject.optInt("result", 0);
                String msg = jsonObject.optString("error_msg");
                liveInfo.setResultCode(errorCode);
                liveInfo.setErrorMsg(msg);
                // User and token fields are copied only on result 1. Otherwise only the code and
                // message are set.
                if (errorCode == 1) {
                    liveInfo.setUserId(jsonObject.optString("uid"));
                    liveInfo.setServiceToken(jsonObject.optString("service_token"));
                    liveInfo.setSsecurity(jsonObject.optString("ssecurity"));
                    liveInfo.setUserIcon(jsonObject.optString("user_head"));
                    liveInfo.setUserGender(jsonObject.optString("user_gender"));
                    liveInfo.setUserName(jsonObject.optString("user_name"));
                }
                return liveInfo;
            } catch (Throwable e) {
                // Parse failures are logged and fall through to -10002.
                Log.e("GameTokenManager", " verificationGameToken " + e.toString());
            }
        }
        // Overwrites any code set before a parse exception.
        liveInfo.setResultCode(-10002);
        return liveInfo;
    }

    /**
     * 用授权码进行直播或观看直播授权
     *
     * @param context   context
     * @param appId     appId
     * @param gameId    gameId
     * @param gameToken gameToken
     * @param code      code
     * @param isLive    true 为直播，false 为观看直播
     * @return LiveInfo
     */
    public static LiveInfo authLive(Context context, String appId, String gameId, String gameToken, String code, boolean isLive) {
        LiveInfo liveInfo = new LiveInfo();
        // Only appId and code are required. gameId and gameToken go into the query string
        // URL-encoded.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(code)) {
            liveInfo.setResultCode(-1001);
            return liveInfo;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            liveInfo.setResultCode(-1000);
            return liveInfo;
        }
        String url;
        // Both endpoints get the same query string; only the path differs between live and
        // watch-live.
        if (isLive) {
            url = ApiHostConfig.getGameHost() + "/game/live/auth?platform=ks&app_id="
                    + appId + "&" + "game_id=" + Uri.encode(gameId) + "&game_token=" + Uri.encode(gameToken);
        } else {
            url = ApiHostConfig.getGameHost() + "/game/watch-live/auth?platform=ks&app_id="
                    + appId + "&" + "game_id=" + Uri.encode(gameId) + "&game_token=" + Uri.encode(gameToken);
        }

        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);

        Map<String, String> headers = getCommonHeaders(context);

        // The authorization code goes in the posted body, not in the URL.
        String result = NetUtil.postFormJSON(url, params, headers);

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                // Reads the answer field by field the same way readLiveInfo does, but inline; a
                // change to one does not carry over to the other.
                int errorCode = jsonObject.optInt("result", 0);
                String msg = jsonObject.optString("error_msg");
                liveInfo.setResultCode(errorCode);
                liveInfo.setErrorMsg(msg);
                if (errorCode == 1) {
                    liveInfo.setUserId(jsonObject.optString("uid"));
                    liveInfo.setServiceToken(jsonObject.optString("service_token"));
                    liveInfo.setSsecurity(jsonObject.optString("ssecurity"));
                    liveInfo.setUserIcon(jsonObject.optString("user_head"));
                    liveInfo.setUserGender(jsonObject.optString("user_gender"));
                    liveInfo.setUserName(jsonObject.optString("user_name"));
                }
                return liveInfo;
            } catch (Throwable e) {
                Log.e("GameTokenManager", " verificationGameToken " + e.toString());
            }
        }
        // Empty or unparseable answer.
        liveInfo.setResultCode(-10002);
        return liveInfo;
    }

    /**
     * Refreshes the watch-live credentials of a live stream from the service token of an earlier
     * grant; the SDK asks only for watch-live (isLive false). Result codes as in getLiveToken.
     */
    public static LiveInfo refreshWatchLiveInfo(Context context, String appId, String liveStreamId, String authorToken, boolean isLive) {
        LiveInfo liveInfo = new LiveInfo();
        // All three identifiers must be non-empty; otherwise the result is -1001 and nothing is
        // sent.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(liveStreamId) || TextUtils.isEmpty(authorToken)) {
            liveInfo.setResultCode(-1001);
            return liveInfo;
        }
        if (NetworkUtil.getNetWorkType(context) == null) {
            liveInfo.setResultCode(-1000);
            return liveInfo;
        }
        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("live_stream_id", liveStreamId);
        params.put("author_token", authorToken);
        String url = ApiHostConfig.getGameHost() + "/game/watch-live/refresh";
        // Headers are built only after the network check passes, so the network-type header is
        // normally set; the answer is parsed by readLiveInfo.
        return readLiveInfo(NetUtil.get(url, params, getCommonHeaders(context)), liveInfo);
    }



    /**
     * Sends an authorization code together with an existing game id and game token to the bind
     * endpoint. Missing fields give -1001, no network gives -1000, and an empty or unreadable
     * answer gives -10002.
     */
    public static GameBindKwaiResponse bindAccount(Context context, String appId, String code, String gameId, String gameToken) {
        GameBindKwaiResponse gameBindKwaiResponse = new GameBindKwaiResponse();
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(code) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            gameBindKwaiResponse.setResultCode(-1001);
            return gameBindKwaiResponse;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            gameBindKwaiResponse.setResultCode(-1000);
            return gameBindKwaiResponse;
        }
        // gameId and gameToken are URL-encoded, while appId is added as given.
        String url = ApiHostConfig.getGameHost() + "/game/bind?platform=ks&app_id=" + appId + "&game_id=" + Uri.encode(gameId) + "&game_token=" + Uri.encode(gameToken);

        Map<String, String> params = new HashMap<>(1);
        params.put("code", code);

        Map<String, String> headers = getCommonHeaders(context);

        String result = NetUtil.postFormJSON(url, params, headers);

        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int errorCode = jsonObject.optInt("result", 0);
                // Certification is read whatever the result code is, so a failed bind can still
                // carry certification info.
                String certificationJson = jsonObject.optString("certification");
                String msg = jsonObject.optString("error_msg");
                gameBindKwaiResponse.setResultCode(errorCode);
                gameBindKwaiResponse.setErrorMsg(msg);
                if (!TextUtils.isEmpty(certificationJson)) {
                    CertificationInfo certificationInfo = CertificationInfo.toCertificationInfo(new JSONObject(certificationJson));
                    if (certificationInfo != null) {
                        gameBindKwaiResponse.setCertification(certificationInfo);
                    }
                }
                // The result code and message are returned as the server sent them; a missing
                // "result" gives 0.
                return gameBindKwaiResponse;
            } catch (Throwable e) {
                Log.e("GameTokenManager", " verificationGameToken " + e.toString());
            }
        }
        // Empty or unparseable answer.
        gameBindKwaiResponse.setResultCode(-10002);
        return gameBindKwaiResponse;
    }

    /**
     * 登出接口
     *
     * @param context   context
     * @param appId     appId
     * @param gameId    gameId
     * @param gameToken gameToken
     */
    public static void logout(Context context, String appId, String gameId, String gameToken) {
        // Fails silently. With no return value, callers cannot tell a skipped logout from a sent
        // one.
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
            return;
        }

        String netWorkType = NetworkUtil.getNetWorkType(context);
        if (netWorkType == null) {
            return;
        }

        String url = ApiHostConfig.getGameHost() + "/game/logout";

        Map<String, String> params = new HashMap<>(3);
        params.put("app_id", appId);
        params.put("game_id", gameId);
        params.put("game_token", gameToken);

        Map<String, String> headers = getCommonHeaders(context);

        // The server's answer is ignored; the call only tells the server the token is no longer in
        // use.
        NetUtil.postFrom(url, params, headers);
    }

    // Device and app headers sent with every game API request.
    private static Map<String, String> getCommonHeaders(Context context) {
        // A new map is built on each call, so a caller may change its copy without affecting other
        // requests.
        Map<String, String> headers = new HashMap<>();
        headers.put("device-id", GlobalConfig.getDeviceId(context));
        headers.put("os-version", Build.VERSION.RELEASE);
        headers.put("device-model", DeviceInfo.getDeviceModel());
        // Callers check getNetWorkType for null before this runs, but it is queried again here, so
        // the header holds the value at header-build time.
        headers.put("network-type", NetworkUtil.getNetWorkType(context));

        headers.put("sdk-version", CertificationApi.sdkVersion);
        headers.put("app-version", AppInfoUtil.getVersionName(context));
        // The empty-string prefix turns the package name and the version code into strings.
        headers.put("package", "" + context.getPackageName());
        headers.put("app-version-code", "" + AppInfoUtil.getVersionCode(context));

        headers.put("os", "android");
        headers.put("user-agent", "game-cloud-sdk");
        headers.put("channel", "ks");
        // gid is sent only when GlobalConfig has a non-empty one, and left out otherwise.
        if (!TextUtils.isEmpty(GlobalConfig.getGid())) {
            headers.put("gid", GlobalConfig.getGid());
        }
        // Uses an underscore, for example "zh_CN", while the pass-host cookie "language" uses a
        // hyphen, "zh-CN".
        headers.put("locale", Locale.getDefault().getLanguage()
                + "_" + Locale.getDefault().getCountry());
        return headers;
    }

    // Returns the server message if present, otherwise a localized message for the result code.
    public static String getErrorMessage(int errorCode, String msg) {
        // A non-empty server message always wins; the code only matters when msg is null or empty.
        if (!TextUtils.isEmpty(msg)) {
            return msg;
        }
        // Local codes come first: -1000 no network, -1001 missing arguments, -10002 empty or
        // unreadable answer.
        if (errorCode == -1000) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_check_network");
        } else if (errorCode == -1001) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_http_error_param");
        } else if (errorCode == -10002) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_http_timeout");
        } else if (errorCode == 0) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_server_error");
        } else if (errorCode == -1003) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_no_token");
        } else if (errorCode == -1004) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_token_expired");
        } else if (errorCode == 100200100) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_server_error_param");
        } else if (errorCode == 100200500) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_server_inner_error");
        } else if (errorCode == 100201000) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_server_bind_error");
        } else if (errorCode == 100201001) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_server_login_expired");
        } else if (errorCode == 100201101) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_bind_fail_has_bind_ther_account");
        } else if (errorCode == 100201102) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_bind_fail_this_account_has_bind");
        } else if (errorCode == 100202000) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_login_user_error");
        } else if (errorCode == 100202001) {
            return ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_login_user_expired");
        } else if (errorCode == -1) {
            return "";
        } else {
            // Any other code is formatted into the generic login-error template; for example, 42
            // is inserted as the text "42".
            return String.format(ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_login_error"), errorCode + "");
        }
    }
}
