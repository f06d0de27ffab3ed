/*
 * Static hub shared by the whole account layer. It lazily builds the single IKwaiAPI, tracks the
 * game token and login flag, and parks the handler of the flow in progress so the response path
 * can find it. It also keeps the listener lists that adapters fan results out to. Login is two
 * steps: onGetGameToken stores and persists the token, then reportLoginSuccess sets the flag and
 * starts anti-addiction with it. onLogoff undoes both.
 */
package com.kwai.opensdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.certification.CertificationApi;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.CertificationCache;
import com.kwai.opensdk.game.BindCallback;
import com.kwai.opensdk.live.LiveHandler;
import com.kwai.opensdk.login.LoginResponseListener;
import com.kwai.opensdk.login.request.data.LoginIntentData;
import com.kwai.opensdk.pay.ICashListener;
import com.kwai.opensdk.pay.IPayListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the account layer's state: the {@link IKwaiAPI} instance, the current game token, the
 * handlers of the pending login, bind and live flows and the game's listeners. The context and
 * the settings ({@code kwai_app_id}, {@code kwai_tourist_allow}) come from the SDK's init.
 */
public class KwaiAPIFactory {
    /**
     * Package whose presence drives isAppInstalled, validateApp and the support level.
     */
    private static final String KWAI_APP_PACKAGE = "com.smile.gifmaker";

    private static IKwaiAPI kwaiAPI;
    /**
     * Set by onGetGameToken and cleared by onLogoff; null means no token is held.
     */
    private static GameToken gameToken;
    /**
     * True from reportLoginSuccess until onLogoff; storing a token alone does not set it.
     */
    private static boolean login;
    /**
     * One slot per flow: each setter replaces the previous handler, and only the setters change
     * these fields.
     */
    private static LoginResponseListener loginHandler;
    private static BindCallback bindCallback;
    private static LiveHandler liveHandler;

    /**
     * Copy-on-write lists let adapters iterate on the main thread while registration happens from
     * any thread. addIfAbsent keeps each listener at most once.
     */
    private static final CopyOnWriteArrayList<ILoginListener> loginListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<IPayListener> payListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ICashListener> cashListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<IBindListener> bindListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ILiveListener> liveListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<IWatchLiveListener> watchLiveListeners = new CopyOnWriteArrayList<>();

    /**
     * Synchronized, so concurrent first calls build one instance, and CertificationApi.init runs
     * once, before it. Both calls take getContext(), so they rely on the SDK's init having
     * supplied the context.
     */
    public static synchronized IKwaiAPI createKwaiAPI() {
        if (kwaiAPI == null) {
            CertificationApi.init(getContext(), "kwai", getVersion());
            kwaiAPI = new KwaiApiImpl(getContext());
        }
        return kwaiAPI;
    }

    public static Context getContext() {
        return GlobalData.getContext();
    }

    public static String getAppId() {
        // An unconfigured kwai_app_id yields the empty default rather than null.
        return GlobalData.getPropertieByKey("kwai_app_id", "");
    }

    public static String getVersion() {
        return Constant.VERSION;
    }

    public static boolean iSDebug() {
        return GlobalConfig.isDebug();
    }

    public static boolean isTouristAllow() {
        // When unset this is true. Boolean.parseBoolean accepts only a case-insensitive "true", so
        // a value such as "yes" gives false.
        return Boolean.parseBoolean(GlobalData.getPropertieByKey("kwai_tourist_allow", "true"));
    }

    /**
     * Whether the user centre offers to change the account: the same setting as tourist login.
     */
    public static boolean getHasChange() {
        return isTouristAllow();
    }

    public static boolean isAppInstalled() {
        return DataUtil.isAppInstalled(getContext(), KWAI_APP_PACKAGE);
    }

    /**
     * 0: the Kwai app is not installed; 1: installed; 2: it also takes authorization requests.
     */
    public static int getKwaiAppSupportAPILevel() {
        if (!isAppInstalled()) {
            return 0;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kwai://authorization"));
        return intent.resolveActivity(getContext().getPackageManager()) != null ? 2 : 1;
    }

    public static boolean validateApp() {
        return isAppInstalled();
    }

    /**
     * Nothing in the SDK reads the answer back.
     */
    public static void setLoginIntentData(LoginIntentData data) {
    }

    public static GameToken getGameToken() {
        return gameToken;
    }

    /**
     * Persists the token through CertificationCache as well as in memory, but leaves the login
     * flag to reportLoginSuccess.
     */
    public static void onGetGameToken(GameToken token) {
        gameToken = token;
        CertificationCache.saveGameToken(getContext(), "kwai", token);
    }

    /**
     * Must follow onGetGameToken, because anti-addiction starts with whatever gameToken holds at
     * this moment.
     */
    public static void reportLoginSuccess() {
        login = true;
        CertificationApi.startAntiAddiction(getAppId(), gameToken);
    }

    public static boolean isLogin() {
        return login;
    }

    public static boolean isTouristLogin() {
        return gameToken != null && gameToken.isTourist();
    }

    /**
     * Reads the old token's game id to clear its certification result before dropping the token.
     * It then resets the flag and overwrites the persisted token with null.
     */
    public static void onLogoff() {
        if (gameToken != null) {
            CertificationApi.clearResult(gameToken.getGameId());
        }
        gameToken = null;
        login = false;
        CertificationCache.saveGameToken(getContext(), "kwai", null);
    }

    public static LoginResponseListener getLoginHandler() {
        return loginHandler;
    }

    public static void setLoginHandler(LoginResponseListener handler) {
        loginHandler = handler;
    }

    public static BindCallback getBindCallback() {
        return bindCallback;
    }

    public static void setBindHandler(BindCallback callback) {
        bindCallback = callback;
    }

    public static LiveHandler getLiveHandler() {
        return liveHandler;
    }

    public static void setLiveHandler(LiveHandler handler) {
        liveHandler = handler;
    }

    public static void registerLoginListener(ILoginListener listener) {
        loginListeners.addIfAbsent(listener);
    }

    public static void unRegisterLoginListener(ILoginListener listener) {
        loginListeners.remove(listener);
    }

    /**
     * Hands out the list itself, not a copy, so changes made through it alter the registrations.
     * The same holds for the other list getters.
     */
    public static List<ILoginListener> getClientLoginListenerList() {
        return loginListeners;
    }

    public static void registerPayListener(IPayListener listener) {
        payListeners.addIfAbsent(listener);
    }

    public static void unRegisterPayListener(IPayListener listener) {
        payListeners.remove(listener);
    }

    public static List<IPayListener> getClientPayListenerList() {
        return payListeners;
    }

    public static void registerCashListener(ICashListener listener) {
        cashListeners.addIfAbsent(listener);
    }

    public static void unRegisterCashListener(ICashListener listener) {
        cashListeners.remove(listener);
    }

    public static List<ICashListener> getClientCashListenerList() {
        return cashListeners;
    }

    public static void registerBindListener(IBindListener listener) {
        bindListeners.addIfAbsent(listener);
    }

    public static void unRegisterBindListener(IBindListener listener) {
        bindListeners.remove(listener);
    }

    public static List<IBindListener> getClientBindListenerList() {
        return bindListeners;
    }

    public static void registerLiveListener(ILiveListener listener) {
        liveListeners.addIfAbsent(listener);
    }

    public static void unRegisterLiveListener(ILiveListener listener) {
        liveListeners.remove(listener);
    }

    public static List<ILiveListener> getClientLiveListenerList() {
        return liveListeners;
    }

    public static void registerWatchLiveListener(IWatchLiveListener listener) {
        watchLiveListeners.addIfAbsent(listener);
    }

    public static void unRegisterWatchLiveListener(IWatchLiveListener listener) {
        watchLiveListeners.remove(listener);
    }

    /**
     * Returns the watch-live listeners filled by registerWatchLiveListener.
     */
    public static List<IWatchLiveListener> getClientWatchListenerList() {
        return watchLiveListeners;
    }
}
