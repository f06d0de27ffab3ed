/*
 * Static hub for the certification module. init stores the context, channel and SDK version that
 * CertificationManager reads back later. addCallback and removeCallback keep a shared listener
 * list, and cacheResult keeps the latest CertificationResult for each game id. Every
 * anti-addiction method forwards to the AntiAddictInfoManager singleton, so all of them share that
 * object's state. clearResult also clears that singleton after dropping one game's result.
 */
package com.kwai.opensdk.certification;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.opensdk.certification.antiaddiction.AntiAddictInfoManager;
import com.kwai.opensdk.certification.antiaddiction.AntiAddictionStrategy;
import com.kwai.opensdk.certification.antiaddiction.GameAntiAddictListener;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.GameToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CertificationApi {
    /**
     * Read by CertificationManager to pick the channel header and to key CertificationCache
     * entries; it stays empty until init runs.
     */
    public static String channel = "";
    public static String sdkVersion = "";
    private static Context appContext;
    /**
     * Plain HashMap keyed by non-empty game id; a later result for the same id replaces the
     * earlier one.
     */
    private static Map<String, CertificationResult> resultCache = new HashMap<>();
    /**
     * Copy-on-write, so iterating the list returned by getCallbacks works on a snapshot and is not
     * disturbed when a callback removes itself mid-iteration, as the wrapper in startCertification
     * does.
     */
    private static CopyOnWriteArrayList<CertificationCallback> callbacks = new CopyOnWriteArrayList<>();

    public static void init(Context context,String channel,String sdkVersion){
        CertificationApi.appContext = context;
        CertificationApi.channel = channel;
        CertificationApi.sdkVersion = sdkVersion;
    }

    /**
     * Synchronized so the contains check and the add happen as one step; null and duplicate
     * callbacks are ignored.
     */
    public static synchronized void addCallback(CertificationCallback callback) {
        if (callback == null) {
            return;
        }
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public static synchronized void removeCallback(CertificationCallback callback) {
        if (callback == null) {
            return;
        }
        callbacks.remove(callback);
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public static List<CertificationCallback> getCallbacks() {
        return callbacks;
    }

    public static void cacheResult(String gameId, CertificationResult result) {
        if (TextUtils.isEmpty(gameId) || result == null) {
            return;
        }
        resultCache.put(gameId, result);
    }

    /**
     * The anti-addiction manager is cleared even when gameId is null or empty.
     */
    public static void clearResult(String gameId) {
        if (!TextUtils.isEmpty(gameId)) {
            resultCache.remove(gameId);
        }
        AntiAddictInfoManager.getInstance().clear();
    }

    public static void startAntiAddiction(String appId, GameToken gameToken) {
        AntiAddictInfoManager.getInstance().startAntiAddiction(appId, gameToken);
    }

    public static Context getContext() {
        return appContext;
    }

    public static void setAntiAddictListener(GameAntiAddictListener antiAddictListener) {
        AntiAddictInfoManager.getInstance().setAntiAddictListener(antiAddictListener);
    }

    public static GameAntiAddictListener getAntiAddictListener() {
        return AntiAddictInfoManager.getInstance().getAntiAddictListener();
    }

    public static void setAntiAddictionStrategy(AntiAddictionStrategy antiAddictionStrategy) {
        AntiAddictInfoManager.getInstance().setAntiAddictionStrategy(antiAddictionStrategy);
    }

    public static void setAntiAddictionEnabled(boolean enabled) {
        AntiAddictInfoManager.getInstance().setAntiAddictionEnabled(enabled);
    }

    public static void stopAntiAddiction() {
        AntiAddictInfoManager.getInstance().stopAntiAddiction();
    }

    public static void setHeartBeatEnabled(boolean enabled) {
        AntiAddictInfoManager.getInstance().setHeartBeatEnabled(enabled);
    }

    public static void setAddictionInfo(AddictionInfo addictionInfo) {
        AntiAddictInfoManager.getInstance().setAddictionInfo(addictionInfo);
    }
}
