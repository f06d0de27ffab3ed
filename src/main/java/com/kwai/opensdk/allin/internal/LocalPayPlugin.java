/*
 * Sends the SDK's user, pay and cash requests to the Kwai account layer and passes every answer
 * back to AllInServer. Each request method finds the current activity, calls the lazily built
 * IKwaiAPI and returns. The answer arrives later on one of the four listener fields, which turns
 * it into an AllInServer call. The single instance shares one IKwaiAPI and one pending pay model
 * across all calls. When no activity is available, the failure goes to AllInServer at once and the
 * account layer is never reached.
 */
package com.kwai.opensdk.allin.internal;

import android.app.Activity;
import android.text.TextUtils;

import com.kwai.opensdk.IBindListener;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ICash;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPay;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUser;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IUserV2;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.certification.CertificationResult;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.pay.ICashListener;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The built-in plugin, used when no channel plugin is configured: login, bind, pay and cash run
 * through the Kwai account layer ({@link IKwaiAPI}), and its answers go to AllInServer as channel
 * "ks", the way a channel plugin reports.
 */
public class LocalPayPlugin implements IUser, IUserV2, IPay, ICash, ISdk {

    /**
     * AllInServer checks every login and pay result under this channel name.
     */
    private static final String CHANNEL = "ks";

    private static final LocalPayPlugin instance = new LocalPayPlugin();

    /**
     * isMethodSupport matches these names exactly and case-sensitively, so "switchLogin" and
     * "SWITCH_ACCOUNT" are both listed, while "reportExtraData" is absent and answers false.
     */
    private static final List<String> SUPPORTED_METHODS = Arrays.asList("login", "login-v2", "logoff",
            "realNameRegister", "queryAntiAddiction", "switchLogin", "showAccountCenter", "showFloat", "hideFloat",
            "close_float", "bind", "bind_v2", "SWITCH_ACCOUNT", "REFRESH_TOKEN", "pay", "cash", "cash_list");

    /**
     * Built on first use by getKwaiAPI and never replaced; every request method goes through that
     * getter, not this field.
     */
    private IKwaiAPI kwaiAPI;
    /**
     * The order of the latest pay call, kept so that a 3002 answer can report it; each pay
     * overwrites it, so only the most recent order is held.
     */
    private PayModel payingModel;

    /**
     * Login and switch-account answers both go through checkUserInfo and differ only in the flag
     * that tells AllInServer whether the account was switched.
     */
    private final ILoginListener loginListener = new ILoginListener() {
        @Override
        public void onSuccess(GameToken gameToken) {
            checkUserInfo(gameToken, false);
        }

        @Override
        public void onSwitchAccount(GameToken gameToken) {
            checkUserInfo(gameToken, true);
        }

        @Override
        public void onFail(int code, String msg) {
            AllInServer.getInstance().onLoginFail(code, msg);
        }
    };

    private final IBindListener bindListener = new IBindListener() {
        @Override
        public void onSuccess() {
            AllInServer.getInstance().onBindSuccess();
        }

        @Override
        public void onFail(int code, String msg) {
            AllInServer.getInstance().onBindFail(code, msg);
        }
    };

    private final IPayListener payListener = new IPayListener() {
        @Override
        public void onSuccess(String result) {
            // The raw result text is handed to AllInServer for checking, with null as the third
            // argument.
            AllInServer.getInstance().checkPayInfo(CHANNEL, result, null);
        }

        /**
         * 3002 means the order stands but is not paid, so the order is reported rather than a
         * failed pay.
         */
        @Override
        public void onFail(int code, String msg) {
            if (code == 3002) {
                AllInServer.getInstance().checkOrderInfo(code, payingModel);
            } else {
                AllInServer.getInstance().onPayFail(code, msg);
            }
        }
    };

    /**
     * Cash answers are forwarded unchanged: success, failure and cancel each map to their own
     * AllInServer call.
     */
    private final ICashListener cashListener = new ICashListener() {
        @Override
        public void onCashSuccess(String result) {
            AllInServer.getInstance().onCashSuccess(result);
        }

        @Override
        public void onCashFailure(int code, String msg) {
            AllInServer.getInstance().onCashFail(code, msg);
        }

        @Override
        public void onCashCancel(String result) {
            AllInServer.getInstance().onCashCancel(result);
        }
    };

    /**
     * Private, so the object from getInstance is the only one, and its listener fields are
     * registered with at most one API object.
     */
    private LocalPayPlugin() {
    }

    public static LocalPayPlugin getInstance() {
        return instance;
    }

    /**
     * The account layer needs the game's Kwai app id.
     */
    public boolean isEnabled() {
        // An empty or null app id disables the plugin; nothing else is checked here.
        return !TextUtils.isEmpty(DataUtil.getAppId());
    }

    /**
     * The listeners are registered with the first use, before any request can answer. The account
     * layer shows no anti-addiction tip of its own: this SDK hosts it (AntiAddictionTask).
     */
    private synchronized IKwaiAPI getKwaiAPI() {
        // Synchronized so two threads calling at once cannot create two API objects and register
        // the listeners twice.
        if (kwaiAPI == null) {
            kwaiAPI = KwaiAPIFactory.createKwaiAPI();
            kwaiAPI.enableCustomUI(true);
            kwaiAPI.registerLoginListener(loginListener);
            kwaiAPI.registerBindListener(bindListener);
            kwaiAPI.registerPayListener(payListener);
            kwaiAPI.registerCashListener(cashListener);
        }
        return kwaiAPI;
    }

    /**
     * This may be null before any activity is created or after the remembered one is destroyed;
     * the login, bind, pay and real-name paths check it first.
     */
    private static Activity getActivity() {
        return ActivityLifeCycleManager.getInstance().getLastActivity();
    }

    /**
     * CHANNEL is the Kwai app login; the types without a Kwai counterpart map to null, the login
     * view.
     */
    private static KwaiLoginType toKwaiLoginType(UserType.Login loginType) {
        // Example: VISITOR gives KwaiLoginType.VISITOR, while any other type, or the null that
        // login() passes, gives null.
        if (loginType == UserType.Login.CHANNEL) {
            return KwaiLoginType.APP;
        } else if (loginType == UserType.Login.VISITOR) {
            return KwaiLoginType.VISITOR;
        } else if (loginType == UserType.Login.STAND_ALONE) {
            return KwaiLoginType.STAND_ALONE;
        }
        return null;
    }

    /**
     * Gives AllInServer the login-server answer for the token, which channel "ks" takes as is.
     */
    private void checkUserInfo(GameToken gameToken, boolean isSwitchAccount) {
        // result is fixed at 1 because this method only runs from the two success callbacks; the
        // token fields are copied exactly as the account layer gave them.
        Map<String, Object> result = new HashMap<>();
        result.put("result", 1);
        result.put("game_id", gameToken.getGameId());
        result.put("game_token", gameToken.getGameToken());
        result.put("token_sign", gameToken.getTokenSign());
        result.put("loginByRefreshToken", gameToken.isLoginByRefreshToken());
        AllInServer.getInstance().checkUserInfo(CHANNEL, new JSONObject(result).toString(), isSwitchAccount);
    }

    /**
     * The built-in plugin has no anti-addiction of its own: this SDK hosts it.
     */
    @Override
    public boolean needHostingAddictionByAllIn() {
        return true;
    }

    @Override
    public boolean isMethodSupport(String methodName) {
        return SUPPORTED_METHODS.contains(methodName);
    }

    @Override
    public void login() {
        login(null, null, true);
    }

    @Override
    public boolean login(AllInUserListener listener, UserType.Login loginType, boolean needCheck) {
        Activity activity = getActivity();
        // Without an activity, code 1005 is reported to AllInServer and false is returned, so the
        // caller learns of the failure both ways.
        if (activity == null) {
            AllInServer.getInstance().onLoginFail(1005, "Activity is null");
            return false;
        }
        // Returning true means only that the request was handed over; the login result itself
        // comes later through loginListener.
        getKwaiAPI().login(activity, toKwaiLoginType(loginType));
        return true;
    }

    @Override
    public boolean isSupportLoginWithoutUi(UserType.Login loginType) {
        KwaiLoginType type = toKwaiLoginType(loginType);
        // A type with no Kwai counterpart answers false without building the API object, because
        // && stops before getKwaiAPI is called.
        return type != null && getKwaiAPI().isSupportAPI(type);
    }

    @Override
    public boolean refreshToken(AllInUserListener listener) {
        Activity activity = getActivity();
        if (activity == null) {
            AllInServer.getInstance().onLoginFail(1005, "Activity is null");
            return false;
        }
        // The answer comes back through the registered listeners, not through this return value.
        getKwaiAPI().refreshToken(activity);
        return true;
    }

    @Override
    public void switchLogin() {
        switchLogin((UserType.Login) null);
    }

    @Override
    public void switchLogin(UserType.Login loginType) {
        Activity activity = getActivity();
        if (activity == null) {
            AllInServer.getInstance().onLoginFail(1005, "Activity is null");
            return;
        }
        getKwaiAPI().switchLogin(activity, toKwaiLoginType(loginType));
    }

    @Override
    public void logoff() {
        // With no stored game token, nobody is logged in, so code 2011 is reported and the account
        // layer is not called.
        if (KwaiAPIFactory.getGameToken() == null) {
            AllInServer.getInstance().onLoginOutFail(2011, "need login first");
            return;
        }
        getKwaiAPI().logoff();
        // Logout success is reported as soon as the account layer call returns, without waiting
        // for any answer from it.
        AllInServer.getInstance().onLoginOut();
    }

    @Override
    public boolean bind() {
        // A null type becomes a null KwaiLoginType, leaving the choice of bind method to the
        // account layer.
        return bind(null);
    }

    @Override
    public boolean bind(UserType.Login loginType) {
        Activity activity = getActivity();
        if (activity == null) {
            AllInServer.getInstance().onBindFail(1005, "Activity is null");
            return false;
        }
        // True means only that the request was sent; the outcome comes through bindListener.
        getKwaiAPI().bind(activity, toKwaiLoginType(loginType));
        return true;
    }

    /**
     * The account layer takes no role data; "reportExtraData" is not supported.
     */
    @Override
    public void reportExtraData(ReportModel model) {
    }

    @Override
    public void realNameRegister() {
        Activity activity = getActivity();
        if (activity == null) {
            AllInServer.getInstance().onRealNameResult(1005, "Activity is null");
            return;
        }
        getKwaiAPI().startUserCertification(activity, new CertificationCallback() {
            @Override
            public void onCertificationSuccess() {
                // Success is reported as code 0 with an empty message; failures pass the account
                // layer's code and message unchanged.
                AllInServer.getInstance().onRealNameResult(0, "");
            }

            @Override
            public void onCertificationFailure(int code, String message) {
                AllInServer.getInstance().onRealNameResult(code, message);
            }
        });
    }

    /**
     * Asks the account server on a worker thread; success (0) carries {"certificated","adult"}.
     */
    @Override
    public void queryAntiAddiction() {
        // queryUserCertification returns its result directly, so it runs through
        // ThreadUtil.execute rather than on the caller's thread.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // The token is read inside the task, so a login that finishes before the task runs
                // is still seen.
                GameToken gameToken = KwaiAPIFactory.getGameToken();
                if (gameToken == null) {
                    AllInServer.getInstance().onQueryResult(2011, "need login first");
                    return;
                }
                CertificationResult result = CertificationManager.queryUserCertification(KwaiAPIFactory.getContext(),
                        KwaiAPIFactory.getAppId(), gameToken.getGameId(), gameToken.getGameToken());
                // The account server's success code 1 becomes 0 for AllInServer; any other code is
                // forwarded along with its message.
                if (result.code != 1) {
                    AllInServer.getInstance().onQueryResult(result.code, result.message);
                    return;
                }
                // Example: a certificated minor gives onQueryResult(0,
                // {"certificated":true,"adult":false}), and the key order in the text follows the
                // HashMap.
                Map<String, Object> values = new HashMap<>();
                values.put("certificated", result.isCertificated());
                values.put("adult", result.isAdult());
                AllInServer.getInstance().onQueryResult(0, new JSONObject(values).toString());
            }
        });
    }

    @Override
    public void showAccountCenter(Activity activity) {
        // The passed activity is used as given, unlike the request methods that look up the last
        // activity themselves.
        getKwaiAPI().showUserCenter(activity);
    }

    @Override
    public void showFloat(Activity activity) {
        getKwaiAPI().showFloatView(activity);
    }

    @Override
    public void hideFloat(Activity activity) {
        getKwaiAPI().hideFloatView(activity);
    }

    @Override
    public void closeFloat() {
        // The float is hidden on the last activity, and whatever getActivity returns, null
        // included, is passed on as is.
        hideFloat(getActivity());
    }

    /**
     * No extra data: the order server needs nothing more for channel "ks".
     */
    @Override
    public Map<String, String> getExtraData() {
        return null;
    }

    @Override
    public void pay(PayModel payModel) {
        Activity activity = getActivity();
        if (activity == null) {
            AllInServer.getInstance().onPayFail(1005, "Activity is null");
            return;
        }
        // Stored before the request, so a 3002 answer that arrives later finds this order.
        payingModel = payModel;
        PayParams params = new PayParams();
        params.setOrderId(payModel.getOrderId());
        params.setProductName(payModel.getProductName());
        // Order id, product name and price are copied unchanged from PayModel.
        params.setPrice(payModel.getPrice());
        getKwaiAPI().pay(activity, params);
    }

    @Override
    public void cash(Activity activity, String productId, int count) {
        // Cash calls pass straight through with the caller's activity, and their results come back
        // on cashListener.
        getKwaiAPI().cash(activity, productId, count);
    }

    @Override
    public void showCashList(Activity activity, String userInfo) {
        getKwaiAPI().showCashList(activity, userInfo);
    }
}
