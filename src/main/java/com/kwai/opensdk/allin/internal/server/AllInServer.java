/*
 * Routes the outcomes of login, payment, real-name, logout, cash and bind flows to the game's
 * listeners, which it looks up in the UserPlugin and PayPlugin singletons. Every listener callback
 * is posted through ThreadUtil.executeUI. Login, pay, logout and bind results are also logged as
 * statistics first. Login verification runs in checkUserInfoSync, which posts the channel's user
 * info to the login URL. It hands the body to parseLoginResult, which saves the account, updates
 * the login status and notifies the user listener. Failure paths go through onLoginFail or
 * onPayFail, which turn known error codes into statistic result codes but pass the original code
 * to the listener.
 */
package com.kwai.opensdk.allin.internal.server;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.LoginStatusType;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.Statics;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.push.PushImpl;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理所有的登录,支付等回调
 */
public class AllInServer {

    /**
     * Log tag passed to Flog for this class's network and JSON errors.
     */
    public static final String TAG = "SERVER";

    /**
     * Eagerly created single instance; the private constructor below keeps getInstance the only
     * way to reach it.
     */
    private static final AllInServer server = new AllInServer();

    private AllInServer() {
    }

    public static AllInServer getInstance() {
        return server;
    }

    /**
     * Blocks on a synchronous OkHttp call, so it must run off the main thread; checkUserInfo is
     * the async wrapper. Returns the parsed LoginResponse, or null on any failure, after the
     * listener has already been scheduled with the error.
     */
    public LoginResponse checkUserInfoSync(final String channel, String userInfo, boolean isSwitchAccount) {
        String networkType = NetworkUtil.getNetWorkType(GlobalData.getContext());
        LoginResponse model;
        // When NetworkUtil reports no network type, login fails with code 1000, which onLoginFail
        // logs as statistic result "101".
        if (networkType == null) {
            onLoginFail(1000, "net error");
            return null;
        } else {
            String result = null;
            // For the "ks" channel no request is made: userInfo is treated as the server result
            // itself and is also passed as params, so its JSON must contain "result", "game_id",
            // "game_token" and "token_sign".
            if ("ks".equals(channel)) {
                return parseLoginResult(userInfo,userInfo, isSwitchAccount);
            }
            //关联账号
            Map<String, String> params = new HashMap<>();
            params.put("platform", channel);
            params.put("app_id", (String) GlobalData.getProperties().get(Constant.KEY_APP_ID));

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), userInfo);
            Request.Builder requestBuilder = OkHttpManager.getDefaultRequestBuild().post(requestBody)
                    .url(OkHttpManager.buildUrl(Constant.getLoginUrl(), params));

            try {
                Response response = OkHttpManager.getOkHttpClient(null).newCall(requestBuilder.build()).execute();
                // body().string() reads the whole body; a null response or a non-2xx code leaves
                // result null.
                if (response != null && response.isSuccessful()) {
                    result = response.body().string();
                } else {
                    // Only the unsuccessful response is closed here; on success string() has
                    // already consumed the body.
                    if (response != null) {
                        Flog.e(TAG, "登录失败:" + response.code() + "  " + response.message());
                        response.close();
                    }
                }
            } catch (Exception e) {
                Flog.e(TAG, e.getMessage());
                Flog.logException(e);
            }
            model = parseLoginResult(result, userInfo,isSwitchAccount);

        }
        return model;
    }

    /**
     * Fire-and-forget variant on AsyncTask's default executor; the return value is dropped and the
     * caller learns the outcome only through the user listener.
     */
    public void checkUserInfo(final String channel, final String userInfo, final boolean isSwitchAccount) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                checkUserInfoSync(channel, userInfo, isSwitchAccount);
            }
        });
    }

    /**
     * result is the server's JSON reply and params is the original request JSON. params is read
     * only for the "loginByRefreshToken" flag, which picks statistic type "2" (refresh token) or
     * "1". Unparseable params just leave the flag false.
     */
    private LoginResponse parseLoginResult(String result, String params,boolean isSwitchAccount) {
        final LoginResponse model;
        boolean loginByRefreshToken = false;
        try {
            JSONObject paramsJson = new JSONObject(params);
            loginByRefreshToken = paramsJson.optBoolean("loginByRefreshToken");
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }

        // A null or empty result goes to onLoginFail(2010), with the request JSON appended to the
        // message.
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject json = new JSONObject(result);
                // A missing "result" field throws JSONException and ends in the catch below with
                // code 2008.
                final int realResult = json.getInt("result");
                final String errorMsg = json.isNull("error_msg") ? "" : json.getString("error_msg");
                // Only result 1 counts as success; any other value is a server-side rejection.
                if (realResult == 1) {
                    model = new LoginResponse();
                    boolean isNeedCertification = needCertification(json);
                    model.setNeedCertification(isNeedCertification);
                    // getString throws when any of these three fields is missing. That happens
                    // before any account is saved, so the login fails as 2008 with no state
                    // changed.
                    String gameUid = json.getString("game_id");
                    String gameToken = json.getString("game_token");
                    String tokenSign = json.getString("token_sign");
                    // optString yields "" when "open_id" is absent, so a missing open id does not
                    // fail the login.
                    String openId = json.optString("open_id");
                    AccountModel accountModel = new AccountModel();
                    accountModel.setSdkUserId(gameUid);
                    accountModel.setSdkToken(gameToken);
                    accountModel.setSdkTokenSign(tokenSign);
                    // Debug builds attach the raw request JSON to the account as its extension.
                    if (Constant.DEBUG) {
                        accountModel.setExtension(params);
                    }
                    model.setAccountModel(accountModel);
                    model.setOpenId(openId);
                    // Order matters: the account is stored and the status set before
                    // TaskDespatchManager runs tasks that were waiting for login.
                    if (!isNeedCertification) { // 不需要实名认证，直接保存登录结果
                        UserPlugin.getInstance().saveAccount(accountModel);
                        UserPlugin.getInstance().setLoginStatus(LoginStatusType.LOGIN_SUCCESSED);
                        TaskDespatchManager.onLoginSuccess();
                    }
                    Map<String, String> loginResult = new HashMap<>();
                    loginResult.put("result", "1");
                    loginResult.put("type", loginByRefreshToken ? "2" : "1");
                    Statics.logAllinLoginResult(loginResult);
                } else {
                    model = null;
                    Map<String, String> loginResult = new HashMap<>();
                    loginResult.put("result", "2010");
                    loginResult.put("type", loginByRefreshToken ? "2" : "1");
                    Statics.logAllinLoginResult(loginResult);
                    UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
                }

                // The push token is reported after every parsed reply, successful or not.
                PushImpl.reportToken();

                Flog.d("登录", "登入结束，是否成功:" + (realResult == 1) + " 是否是切换帐号：" + isSwitchAccount);
                // realResult and errorMsg are final so the UI-thread runnable can capture them.
                // The listener is fetched again on that thread, and nothing is called if none is
                // registered.
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        if (UserPlugin.getInstance().getUserListener() != null) {
                            Flog.d("login", "call listener");
                            if (model != null && !model.isNeedCertification()) {
                                if (isSwitchAccount) {
                                    UserPlugin.getInstance().getUserListener().onSwitchAccount(model.getAccountModel());
                                } else {
                                    UserPlugin.getInstance().getUserListener().onSuccess(model.getAccountModel());
                                }
                            } else if (model != null && model.isNeedCertification()) {
                                // Certification-required logins are reported as error -100300101
                                // instead of success, and their account was not saved above.
                                UserPlugin.getInstance().getUserListener().onError(-100300101, "you need certification");
                            } else {
                                // Server rejection example: reply {"result":0,"error_msg":"x"}
                                // gives model null and onError(0, "x").
                                UserPlugin.getInstance().getUserListener().onError(realResult, errorMsg);
                            }
                        }
                    }
                });
            } catch (JSONException e) {
                Flog.d(TAG, "json error:" + result);
                Flog.logException(e);
                e.printStackTrace();
                onLoginFail(2008, "Server result JSON error");
                return null;
            }
        } else {
            model = null;
            onLoginFail(2010, "result is null userInfo:" + params);
            return null;
        }
        return model;
    }

    /**
     * Always resets the status to NONE_LOGIN before logging. Codes 2007 and 2009 log as "100"
     * (cancel), 1000 logs as "101" (network), and anything else logs its own code and message,
     * e.g. 2008 logs "2008". The listener always gets the original code.
     */
    public void onLoginFail(final int code, final String msg) {
        UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);

        if (code == 2007 || code == 2009) {
            Map<String, String> loginResult = new HashMap<>();
            loginResult.put("result", "100");
            loginResult.put("error_msg", "cancel by user");
            Statics.logAllinLoginResult(loginResult);
        } else if (code == 1000) {
            Map<String, String> loginResult = new HashMap<>();
            loginResult.put("result", "101");
            loginResult.put("error_msg", "net work error");
            Statics.logAllinLoginResult(loginResult);
        } else {
            Map<String, String> loginResult = new HashMap<>();
            loginResult.put("result", "" + code);
            loginResult.put("error_msg", msg);
            Statics.logAllinLoginResult(loginResult);
        }

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener listener = UserPlugin.getInstance().getUserListener();
                if (listener != null) {
                    listener.onError(code, msg);
                }
            }
        });
    }

    /**
     * Code 3023 means real-name verification is required: registration is started instead of
     * notifying the pay listener, and the pending pay is kept so onRealNameResult can resume it.
     * All other codes clear the pending pay before the listener's onError.
     */
    public void onPayFail(final int code, final String msg) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (3023 == code) { //实名认证
                    UserPlugin.getInstance().realNameRegister(null);
                } else {
                    PayPlugin.getInstance().clearPendingPay();
                    AllInPayListener listener = PayPlugin.getInstance().getPayListener();
                    if (listener != null) {
                        listener.onError(code, msg);
                    }
                }
            }
        });

        // Statistic mapping: 3003 logs "100" (cancel), 3020 and 1000 log "101" (network), 3024
        // logs "102" and any other code logs itself. This runs on the caller's thread, not inside
        // the posted runnable.
        if (code == 3003) {
            Map<String, String> map = new HashMap<>();
            map.put("result", "100");
            map.put("error_msg", "cancel by user");
            Statics.logPayResult(map);
        } else if (code == 3020 || code == 1000) {
            Map<String, String> map = new HashMap<>();
            map.put("result", "101");
            map.put("error_msg", "net work error");
            Statics.logPayResult(map);
        } else if (code == 3024) {
            Map<String, String> map = new HashMap<>();
            map.put("result", "102");
            map.put("error_msg", "pay error exit");
            Statics.logPayResult(map);
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("result", "" + code);
            map.put("error_msg", msg);
            Statics.logPayResult(map);
        }
    }

    /**
     * Logs pay statistic result "2" with the order id as its extension, then reports onError with
     * the given code and the fixed message "error".
     */
    public void checkOrderInfo(final int code, PayModel payModel) {
        Map<String, String> map = new HashMap<>();
        map.put("result", String.valueOf(2));
        try {
            // A null payModel or a JSON failure is caught here; the statistic is still logged,
            // just without the "extension" entry.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("order_id", payModel.getOrderId());
            map.put("extension", jsonObject.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        Statics.logPayResult(map);
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInPayListener listener = PayPlugin.getInstance().getPayListener();
                if (listener != null) {
                    listener.onError(code, "error");
                }
            }
        });
    }

    /**
     * Successful payment: a null result model is replaced by an empty one, and params overwrites
     * its extension. The model's JSON is logged as result "1" and then passed to the listener's
     * finish.
     */
    public void checkPayInfo(final String channel, final String params, PayResultModel payResultModel) {
        final PayResultModel model = payResultModel == null ? new PayResultModel() : payResultModel;
        model.setExtension(params);
        Map<String, String> map = new HashMap<>();
        map.put("result", "1");
        map.put("extension", model.toJSON());
        Statics.logPayResult(map);
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInPayListener listener = PayPlugin.getInstance().getPayListener();
                if (listener != null) {
                    listener.finish(model);
                }
            }
        });
    }

    /**
     * The status is reset at once. clearSession runs on the UI thread only after onLogout, so
     * session data is still present while the listener handles the logout.
     */
    public void onLoginOut() {
        UserPlugin.getInstance().setLoginStatus(LoginStatusType.NONE_LOGIN);
        Map<String, String> map = new HashMap<>();
        map.put("result", "1");
        SDKReport.report("allin_sdk_logout", map);
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener listener = UserPlugin.getInstance().getUserListener();
                if (listener != null) {
                    listener.onLogout();
                }
                UserPlugin.getInstance().clearSession();
            }
        });
    }

    /**
     * Logs the failure under the same "allin_sdk_logout" event with the failure code, and leaves
     * the login status unchanged.
     */
    public void onLoginOutFail(final int code, final String msg) {
        Map map = new HashMap<>();
        map.put("result", code + "");
        map.put("error_msg", msg);
        SDKReport.report("allin_sdk_logout", map);
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener listener = UserPlugin.getInstance().getUserListener();
                if (listener != null) {
                    listener.onError(code, msg);
                }
            }
        });
    }

    /**
     * Code 0 passes resultJson to onQueryResult; any other code passes it to onError as the
     * message. No statistic is logged.
     */
    public void onQueryResult(final int code,final String resultJson) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInRealNameListener listener = UserPlugin.getInstance().getRealNameListener();
                if (listener != null) {
                    if (code == 0) {
                        listener.onQueryResult(resultJson);
                    } else {
                        listener.onError(code, resultJson);
                    }
                }
            }
        });

    }

    /**
     * A pending payment takes priority over the real-name listener. Success resumes the payment,
     * and failure fails it with code 3022 through onPayFail, which also clears it. The real-name
     * listener is notified only when no payment is waiting.
     */
    public void onRealNameResult(final int code, final String msg) {
        if (PayPlugin.getInstance().hasPendingPay()) {
            if (code == 0) {
                PayPlugin.getInstance().resumePendingPay();
            } else {
                getInstance().onPayFail(3022, "pay fail:" + msg);
            }
        } else {
            ThreadUtil.executeUI(new Runnable() {
                @Override
                public void run() {
                    AllInRealNameListener listener = UserPlugin.getInstance().getRealNameListener();
                    if (listener != null) {
                        if (code == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onError(code, msg);
                        }
                    }
                }
            });
        }
    }

    /**
     * The cash callbacks only forward to the cash listener on the UI thread, and do nothing when
     * none is registered.
     */
    public void onCashSuccess(final String result) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (PayPlugin.getInstance().getCashListener() != null) {
                    PayPlugin.getInstance().getCashListener().onCashSuccess(result);
                }
            }
        });
    }

    /**
     * Same forwarding as onCashSuccess, for a failure with its code and message.
     */
    public void onCashFail(final int code,final String msg) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (PayPlugin.getInstance().getCashListener() != null) {
                    PayPlugin.getInstance().getCashListener().onCashFailure(code, msg);
                }
            }
        });
    }

    /**
     * Same forwarding, for a cancelled cash flow.
     */
    public void onCashCancel(final String result) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (PayPlugin.getInstance().getCashListener() != null) {
                    PayPlugin.getInstance().getCashListener().onCashCancel(result);
                }
            }
        });
    }

    /**
     * Builds the account from AllInSDKClient's current game id and token before posting. No token
     * sign is set. The listener receives it through onSuccess, the same callback as a normal
     * login.
     */
    public void onBindSuccess() {
        Map map = new HashMap<>();
        map.put("result", "1");
        SDKReport.report("allin_sdk_bind", map);
        final AccountModel model = new AccountModel();
        model.setSdkUserId(AllInSDKClient.getGameId());
        model.setSdkToken(AllInSDKClient.getGameToken());
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener listener = UserPlugin.getInstance().getUserListener();
                if (listener != null) {
                    listener.onSuccess(model);
                }
            }
        });
    }

    /**
     * Same statistic mapping as onLoginFail, except only 2007 counts as cancel; 2009 logs "2009".
     * The login status is not changed.
     */
    public void onBindFail(final int code, final String msg) {
        if (code == 2007) {
            Map<String, String> loginResult = new HashMap<>();
            loginResult.put("result", "100");
            loginResult.put("error_msg", "cancel by user");
            SDKReport.report("allin_sdk_bind", loginResult);
        } else if (code == 1000) {
            Map<String, String> loginResult = new HashMap<>();
            loginResult.put("result", "101");
            loginResult.put("error_msg", "net work error");
            SDKReport.report("allin_sdk_bind", loginResult);
        } else {
            Map<String, String> loginResult = new HashMap<>();
            loginResult.put("result", "" + code);
            loginResult.put("error_msg", msg);
            SDKReport.report("allin_sdk_bind", loginResult);
        }
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                AllInUserListener listener = UserPlugin.getInstance().getUserListener();
                if (listener != null) {
                    listener.onError(code, msg);
                }
            }
        });
    }

    /**
     * Returns false for every reply, so parseLoginResult always saves the account and reports
     * onSuccess or onSwitchAccount on success.
     */
    private boolean needCertification(JSONObject json) {
        return false;
    }

}
