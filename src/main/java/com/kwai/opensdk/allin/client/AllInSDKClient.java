/*
 * Forwards the game's public calls to the user and pay plugins and keeps a parameter map for each
 * feature. init must come first: it stores the listener and stops with an error if no app id is
 * configured. Otherwise it starts the plugins and background tasks and then reports the channel on
 * the UI thread. Login and pay calls log a statistic before handing off, and switch and bind reuse
 * the listener of the last login.
 */
package com.kwai.opensdk.allin.client;

import android.text.TextUtils;

import com.kwai.opensdk.allin.client.enums.FeaturesListType;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInUserInfoListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.Statics;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.ILog;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's public entry: each call is handed to the user or pay plugin. Results reach the
 * listeners on the main thread.
 */
public class AllInSDKClient {

    private static final String TAG = "AllInSDKClient";

    /**
     * Init fails with this code when the developer config has no app id.
     */
    private static final int CODE_NO_APP_ID = 1001;

    /**
     * Keyed by feature; each value is a copy made at registration, so later changes to the game's
     * map have no effect here, and ConcurrentHashMap lets registration and lookup run on different
     * threads without a lock.
     */
    private static final Map<FeaturesListType, Map<String, String>> sFeatures = new ConcurrentHashMap<>();

    /**
     * Loads the plugins and starts the SDK's background tasks, then answers the listener with the
     * channel, or with an error when the developer config lacks the app id.
     */
    public static void init(boolean isLandscape, final AllInInitListener listener, String subId, int[] flags) {
        // Stored before the app id check, so the listener is kept even when init fails.
        GlobalData.setAllInSdkListener(listener);
        if (TextUtils.isEmpty(DataUtil.getAppId())) {
            // Posted to the UI thread so the error arrives the same way as success.
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    listener.onError(CODE_NO_APP_ID, Constant.KEY_APP_ID + " is missing in " + Constant.ChannelConfig);
                }
            });
            return;
        }
        // Order kept: plugins first, then app start, the network receiver, and init success for
        // the task manager.
        UserPlugin.getInstance().init();
        PayPlugin.getInstance().init();
        TaskDespatchManager.onAppStart();
        TaskDespatchManager.registerNetworkStateReceiver(GlobalData.getContext());
        TaskDespatchManager.onInitSuccess();
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(DataUtil.getChannel());
            }
        });
    }

    public static void login(AllInUserListener listener) {
        // Logged before the plugin call, so a click counts even if login fails.
        Statics.logLoginClickWithUI();
        UserPlugin.getInstance().login(listener, null, true);
    }

    public static void login(AllInUserListener listener, UserType.Login type) {
        Statics.logLoginClickWithType(type);
        UserPlugin.getInstance().login(listener, type, true);
    }

    /**
     * Switches account while logged in; the result reaches the listener of the last login.
     */
    public static void switchLogin() {
        UserPlugin.getInstance().switchLoginWhenLoggedIn();
    }

    public static void switchLogin(UserType.Login type) {
        UserPlugin.getInstance().switchLogin(type);
    }

    /**
     * Binds the current guest account; the result reaches the listener of the last login.
     */
    public static void bind() {
        UserPlugin.getInstance().bind();
    }

    public static void logoff(AllInUserListener listener) {
        UserPlugin.getInstance().logoff(listener);
    }

    public static void getUserInfo(AllInUserInfoListener listener) {
        UserPlugin.getInstance().queryUserInfo(listener);
    }

    public static void closeFloat() {
        UserPlugin.getInstance().closeFloat();
    }

    public static void pay(PayModel payModel, AllInPayListener listener) {
        // Logged before the plugin call, so every pay request is counted whatever its result.
        Statics.logPayFuncCall(payModel);
        PayPlugin.getInstance().pay(payModel, listener);
    }

    /**
     * The logged-in game id; empty or null when logged out.
     */
    public static String getGameId() {
        return UserPlugin.getInstance().getSdkUserId();
    }

    public static String getGameToken() {
        return UserPlugin.getInstance().getSdkToken();
    }

    public static String getChannel() {
        return DataUtil.getChannel();
    }

    /**
     * Sets the parameters of a feature, e.g. GAME_USER_ID for FEED_BACK.
     */
    public static void registerFeatures(FeaturesListType type, Map<String, String> mapping) {
        // Null becomes an empty map; otherwise a copy is stored, replacing any earlier mapping for
        // the type.
        sFeatures.put(type, mapping == null ? new HashMap<String, String>() : new HashMap<>(mapping));
    }

    static Map<String, String> getFeatures(FeaturesListType type) {
        Map<String, String> mapping = sFeatures.get(type);
        // Never returns null, so callers such as the feedback check can call get on it directly;
        // an unregistered type gives an empty map.
        return mapping == null ? new HashMap<String, String>() : mapping;
    }

    /**
     * Writes a line of the game's to the SDK log.
     */
    public static void printlnLog(ILog.LogLevel level, String msg) {
        // Levels map onto three log calls: WARN and ERROR both go to error, VERBOSE goes to
        // verbose, and every other level goes to debug.
        switch (level) {
            case VERBOSE:
                Flog.v(TAG, msg);
                break;
            case WARN:
            case ERROR:
                Flog.e(TAG, msg);
                break;
            default:
                Flog.d(TAG, msg);
                break;
        }
    }
}
