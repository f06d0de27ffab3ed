/*
 * Implements the SDK's public API as a façade: it turns game calls into requests, handles the
 * Intents that come back after login, binding and live authorization, and passes results to
 * registered listeners. Outgoing calls go through sendRequest, which checks the Kwai app only when
 * a request needs it and then executes the request against the calling activity. Returning Intents
 * reach handleResponse, which branches on the "kwai_command" extra, runs network work on
 * AsyncTask's background executor, and ends in dispatchResponse or in a handler held by
 * KwaiAPIFactory. All shared state lives in KwaiAPIFactory statics: the current game token,
 * listener lists, login handler and app id. As a result, methods such as showFloatView, pay, cash
 * and showUserCenter see a logged-in user only after a successful LoginResponse has been
 * dispatched.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.certification.CertificationApi;
import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.certification.antiaddiction.AntiAddictInfoManager;
import com.kwai.opensdk.certification.antiaddiction.GameAntiAddictListener;
import com.kwai.opensdk.common.ActivityStack;
import com.kwai.opensdk.common.ApiRequest;
import com.kwai.opensdk.common.ApiResponse;
import com.kwai.opensdk.common.EventReporter;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.WebUrlBuilder;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.dialog.CommonDialog;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.game.BindCallback;
import com.kwai.opensdk.game.GameBindKwaiResponse;
import com.kwai.opensdk.game.KwaiBindView;
import com.kwai.opensdk.live.GameLiveRequest;
import com.kwai.opensdk.live.KwaiLiveView;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.GameLoginRequest;
import com.kwai.opensdk.login.GameLogoutRequest;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginResponse;
import com.kwai.opensdk.login.request.data.LoginIntentData;
import com.kwai.opensdk.pay.CashParams;
import com.kwai.opensdk.pay.CashTask;
import com.kwai.opensdk.pay.ICashListener;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;
import com.kwai.opensdk.pay.PayRequest;
import com.kwai.opensdk.pay.activity.GatewayH5PayActivity;
import com.kwai.opensdk.pay.activity.GatewayPayActivity;
import com.kwai.opensdk.gametoken.GameTokenManager;
import com.kwai.opensdk.view.FloatViewWindow;
import com.kwai.opensdk.view.ViewHelper;
import com.kwai.opensdk.view.ViewStackContainer;
import com.kwai.opensdk.watchlive.GameWatchLiveRequest;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Package-private and final, so only code in this package can construct it. Every method reads and
 * writes session state through KwaiAPIFactory, not through instance fields.
 */
final class KwaiApiImpl implements IKwaiAPI {

    /**
     * Context given at construction. checkCaller uses its package name as the trusted caller, and
     * the background login, bind and live tasks pass it to GameTokenManager.
     */
    private Context context;

    KwaiApiImpl(Context context) {
        this.context = context;
    }

    @Override
    public boolean isKwaiAppInstalled() {
        return KwaiAPIFactory.isAppInstalled();
    }

    @Override
    public boolean isKwaiAppSupportAPI() {
        // The level must be strictly above 1, so a reported level of 1 counts as unsupported and 2
        // counts as supported.
        return getKwaiAppSupportAPILevel() > 1;
    }

    @Override
    public int getKwaiAppSupportAPILevel() {
        return KwaiAPIFactory.getKwaiAppSupportAPILevel();
    }

    @Override
    public String getSdkVersion() {
        return KwaiAPIFactory.getVersion();
    }

    /**
     * Returns false without executing when the request is null. It also returns false, after
     * calling notifyAppNotInstalled so the request can report through its own callback, when an
     * app-required request fails app validation or the API-level check. Otherwise the result is
     * whatever execute returns. The activity must be non-null because getPackageName is called on
     * it.
     */
    @Override
    public boolean sendRequest(Activity activity, ApiRequest request) {
        if (request == null) {
            Log.e("com.kwai.opensdk.KwaiAPIV2", "Please give me your request");
            return false;
        }
        // Requests that do not require the app skip both checks and go straight to execute.
        if (request.isAppRequired()) {
            if (!KwaiAPIFactory.validateApp()) {
                Log.e("com.kwai.opensdk.KwaiAPIV2", "Please install latest kwai app");
                request.notifyAppNotInstalled();
                return false;
            }
            if (!isKwaiAppSupportAPI()) {
                Log.e("com.kwai.opensdk.KwaiAPIV2", "Please install latest kwai app that support kwai api");
                request.notifyAppNotInstalled();
                return false;
            }
        }
        // The caller's package is stamped on the request before execute, so the request runs with
        // it already set.
        request.setPackageName(activity.getPackageName());
        return request.execute(activity);
    }

    /**
     * Each recognized command finishes the activity and returns true, except when checkCaller
     * rejects the caller; checkCaller has then already finished the activity and the method
     * returns false. Network work is queued with AsyncTask.execute, so activity.finish() runs
     * before results arrive. An unrecognized command also finishes the activity but returns false.
     */
    @Override
    public boolean handleResponse(Intent intent, Activity activity) {
        if ("kwai.login".equals(intent.getStringExtra("kwai_command"))) {
            // The code-exchange command is only honoured from this app or from the expected
            // package that checkCaller accepts.
            if (!checkCaller(activity)) {
                return false;
            }
            // The extras are parsed into a final local that the background runnable captures, so
            // the task never touches the Intent after the activity finishes.
            final LoginIntentData intentData = new LoginIntentData(intent.getExtras());
            Log.v("testLogin", "" + intentData.isSuccess());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    LoginResponse res;
                    if (intentData.isSuccess()) {
                        HashMap<String, String> valuesJson = new HashMap<>();
                        valuesJson.put("result", "1");
                        EventReporter.report("allin_sdk_kwai_quick_login_auth_click_result", valuesJson);
                        // The intent data is saved in KwaiAPIFactory before the code is exchanged,
                        // and only on success.
                        KwaiAPIFactory.setLoginIntentData(intentData);
                        // Blocking network exchange of the authorization code for a LoginResponse,
                        // which is why this runs on the background executor.
                        res = GameTokenManager.loginWithCode(context, KwaiAPIFactory.getAppId(), intentData.getCode(), false, false);

                        // Compares the token already stored against the new one. For example, a
                        // stored game id "a" and a returned "b" fire a GameLogoutRequest for the
                        // old session, while equal ids leave it alone. Nothing happens when
                        // nothing was stored or the exchange failed.
                        if (res.isSuccess() && KwaiAPIFactory.getGameToken() != null) {
                            if (!KwaiAPIFactory.getGameToken().getGameId().equals(res.getGameToken().getGameId())) {
                                new GameLogoutRequest().execute(null);
                            }
                        }
                    } else {
                        // On failure the response carries the result code and message from the
                        // Intent, and the reported event records them instead of "1".
                        res = new LoginResponse();
                        res.setResultCode(intentData.getResultCode());
                        res.setErrorMsg(intentData.getErrorMsg());

                        HashMap<String, String> values = new HashMap<>();
                        values.put("result", intentData.getResultCode() + "");
                        values.put("errorMsg", intentData.getErrorMsg() + "");
                        EventReporter.report("allin_sdk_kwai_quick_login_auth_click_result", values);
                    }
                    // This result goes to the single login handler, not to dispatchResponse's
                    // listener list. It is delivered on the background thread, and with no handler
                    // set it is only logged.
                    if (KwaiAPIFactory.getLoginHandler() != null) {
                        KwaiAPIFactory.getLoginHandler().onLoginResponse(res);

                    } else {
                        Log.e("Login", "getLoginHandler == null ");
                    }

                }
            });
            activity.finish();
            return true;
        } else if ("kwai.localtoken.login".equals(intent.getStringExtra("kwai_command"))) {

            //这是登录成功的回调（包含了登录失败的逻辑）
            activity.finish();

            // The response is read from the extras after finish(). This is safe because finishing
            // does not clear the Intent the method already holds.
            final LoginResponse loginResponse = new LoginResponse(intent.getExtras());
            final Activity mActivity = ActivityStack.getInstance().getTopActivity();
            // Certification starts only when an activity is on top, the login succeeded with a
            // token, and needsCertification is true. If any of these fails, the response goes
            // straight to handleLoginResult with the anti-addiction check off.
            if (mActivity == null || !loginResponse.isSuccess() || loginResponse.getGameToken() == null || !loginResponse.needsCertification()) {
                //正常逻辑
                handleLoginResult(loginResponse, false, false);
            } else {
                //开启实名认证
                Log.e("com.kwai.opensdk.KwaiAPIV2", " 所在的activity "+mActivity);
                // Both certification outcomes call handleLoginResult with the check on and differ
                // only in the certified flag. handleLoginResult therefore decides whether a failed
                // certification blocks the login.
                CertificationManager.startCertification(mActivity, new CertificationCallback() {
                    @Override
                    public void onCertificationSuccess() {
                        handleLoginResult(loginResponse,true, true);
                    }

                    //认证失败走这里
                    @Override
                    public void onCertificationFailure(int code, String message) {
                        handleLoginResult(loginResponse, true, false);
                    }
                }, KwaiAPIFactory.getAppId(), loginResponse.getGameToken().getGameId(), loginResponse.getGameToken().getGameToken(), false);
            }
            return true;
        } else if ("kwai.localtoken.refresh".equals(intent.getStringExtra("kwai_command"))) {
            // A refresh result skips certification entirely and is dispatched as-is.
            final LoginResponse refreshResponse = new LoginResponse(intent.getExtras());
            if (refreshResponse.getGameToken() != null) {
                // The token is marked as coming from a refresh before dispatch, so listeners
                // receive it already flagged.
                refreshResponse.getGameToken().setLoginByRefreshToken(true);
            }
            dispatchResponse(refreshResponse);
            if (refreshResponse.isSuccess()) {
                // The success report runs after dispatchResponse has stored the token.
                KwaiAPIFactory.reportLoginSuccess();
                Log.w("Login success", " so report ");

            }
            activity.finish();
            return true;
        } else if ("kwai.internal.game.bind".equals(intent.getStringExtra("kwai_command"))) {
            if (!checkCaller(activity)) {
                return false;
            }
            final LoginIntentData intentData = new LoginIntentData(intent.getExtras());
            // Intent data is stored only on success, so a failed bind leaves earlier login intent
            // data in place.
            if (intentData.isSuccess()) {
                KwaiAPIFactory.setLoginIntentData(intentData);
            }
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    final GameBindKwaiResponse response;
                    if (intentData.isSuccess()) {
                        // Binding needs a current game token. Without one, the fixed code -1003 is
                        // returned and no network call is made.
                        if (KwaiAPIFactory.getGameToken() != null) {
                            response = GameTokenManager.bindAccount(context, KwaiAPIFactory.getAppId(), intentData.getCode(), KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken());
                        } else {
                            response = new GameBindKwaiResponse();
                            response.setResultCode(-1003);
                        }
                    } else {
                        response = new GameBindKwaiResponse();
                        response.setResultCode(intentData.getResultCode());
                        response.setErrorMsg(intentData.getErrorMsg());
                    }
                    // The bind callback runs on the background thread. By contrast,
                    // dispatchResponse posts its listener calls to the main looper.
                    final BindCallback bindCallback = KwaiAPIFactory.getBindCallback();
                    if (bindCallback != null) {
                        bindCallback.onBindResult(response);

                    }
                }
            });
            activity.finish();
            return true;
        } else if ("kwai.bind.success".equals(intent.getStringExtra("kwai_command"))) {
            // A completed bind arrives as a bundle. It is dispatched to bind listeners, the
            // activity finishes, and then anti-addiction status is synced with the current token.
            GameBindKwaiResponse bindResponse = new GameBindKwaiResponse();
            bindResponse.fromBundle(intent.getExtras());
            dispatchResponse(bindResponse);
            activity.finish();
            syncAntiAddictStatus();
            return true;
        } else if ("kwai.live".equals(intent.getStringExtra("kwai_command")) || "kwai.watchlive".equals(intent.getStringExtra("kwai_command"))) {
            if (!checkCaller(activity)) {
                return false;
            }
            final LoginIntentData intentData = new LoginIntentData(intent.getExtras());
            // Live and watch-live share this branch, and isLive is the only thing that tells
            // authLive which one applies.
            final boolean isLive = "kwai.live".equals(intent.getStringExtra("kwai_command"));

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    LiveInfo liveInfo = new LiveInfo();
                    if (intentData.isSuccess()) {
                        try {
                            // The game id and token come from the extra JSON in the returned data,
                            // not from the stored game token.
                            JSONObject extra = new JSONObject(intentData.getExtraJson());
                            liveInfo = GameTokenManager.authLive(context, KwaiAPIFactory.getAppId(), extra.optString("extra_game_id"), extra.optString("extra_game_token"), intentData.getCode(), isLive);
                        } catch (Exception e) {
                            Log.e("com.kwai.opensdk.KwaiAPIV2", e.getMessage());
                        }
                    } else {
                        liveInfo.setResultCode(intentData.getResultCode());
                        liveInfo.setErrorMsg(intentData.getErrorMsg());
                    }

                    // Delivered on the background thread. A missing handler is only logged.
                    if (KwaiAPIFactory.getLiveHandler() != null) {
                        KwaiAPIFactory.getLiveHandler().handleGrantResult(liveInfo);
                    } else {
                        Log.e("Login", "getLoginHandler == null ");
                    }

                }
            });
            activity.finish();
            return true;
        } else {
            // Any other command still closes the activity. The false return tells the caller it
            // was not handled.
            activity.finish();
            return false;
        }
    }

    /**
     * With checkAntiAddictStatus false, the response is dispatched unchanged. With it true, the
     * login is blocked only when the user is not certified and certification is mandatory. For
     * example, certified=false with mandatory=true yields the -100300101 failure, while
     * certified=false with mandatory=false still dispatches the original. After dispatch it
     * updates the anti-addiction info, fetches the user name in the background and shows the name
     * and any confirm dialog on the main thread.
     */
    private void handleLoginResult(final LoginResponse loginResponse, boolean checkAntiAddictStatus, boolean certified){
        if(checkAntiAddictStatus){//检测防沉迷状态
            // This condition equals certified || !isCertificationMandatory().
            if(!(!certified && loginResponse.isCertificationMandatory())){
                dispatchResponse(loginResponse);
                //设置登录成功的标志
                if (loginResponse.isSuccess()) {
                    // The success flag is reported only after dispatchResponse has stored the
                    // token.
                    KwaiAPIFactory.reportLoginSuccess();
                    Log.w("Login success", " so report ");
                }
            }else{
                //返回认证失败登录态
                LoginResponse failResponse = new LoginResponse();
                // The failure response carries only the switch flag, the fixed code and the
                // message. It has no token, so dispatchResponse sends it to onFail.
                failResponse.setSwitchAccountFlag(loginResponse.isSwitchAccount());
                failResponse.setResultCode(-100300101);
                failResponse.setErrorMsg("login fail,need certification");
                dispatchResponse(failResponse);
                String msg;
                // The toast text depends on whether the original login was an account switch.
                if (loginResponse.isSwitchAccount()) {
                    msg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_switch_login_fail_need_certification");
                } else {
                    msg = ResourceManager.getString(KwaiAPIFactory.getContext(), "kwai_opensdk_login_fail_need_certification");
                }
                ToastManager.showToast(KwaiAPIFactory.getContext(),msg);
                // Returning here skips the anti-addiction update and the user-name fetch for a
                // blocked login.
                return;
            }
        } else {
            dispatchResponse(loginResponse);
            if (loginResponse.isSuccess()) {
                KwaiAPIFactory.reportLoginSuccess();
                Log.w("Login success", " so report ");
            }
        }

        /*
         * 添加防沉迷部分
         */
        if(loginResponse != null && loginResponse.getGameToken() != null && loginResponse.getGameToken().getAddictionInfo() != null) {
            AntiAddictInfoManager.getInstance().update(loginResponse.getGameToken().getAddictionInfo());
        }

        AsyncTask.execute(new Runnable() { //在后台线程请求，再切到主线程更新界面
            @Override
            public void run() {
                // Reads the token stored in KwaiAPIFactory (dispatchResponse sets it on success),
                // not the one in loginResponse. Stand-alone tokens skip the fetch.
                if (KwaiAPIFactory.getGameToken() != null && !KwaiAPIFactory.getGameToken().isStandAlone()) {
                    // Blocking network call, hence the background thread. Its result is captured
                    // as a final local for the UI runnable.
                    final String username = GameTokenManager.fetchUserName(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken());

                    //切到主线程
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ViewHelper.showUserName(username, KwaiAPIFactory.getContext());

                            String confirmMsg = loginResponse.getConfirmMessage();
                            Activity activity = ActivityStack.getInstance().getTopActivity();
                            // The dialog appears only when the confirm message is non-empty and an
                            // activity is on top to host it.
                            if (!TextUtils.isEmpty(confirmMsg) && activity != null) {
                                CommonDialog.show(activity, ResourceManager.getString(activity, "kwai_opensdk_tip"), confirmMsg, ResourceManager.getString(activity, "kwai_opensdk_sure"), null);
                            }
                        }
                    });

                } else {
                    Log.e("Login", "localtoken:gameToken== null");
                }
            }
        });
    }

    @Override
    public void login(Activity activity) {
        // Every login variant builds a GameLoginRequest and goes through sendRequest, so the app
        // checks apply to all of them.
        sendRequest(activity, new GameLoginRequest());
    }

    @Override
    public void login(Activity activity, KwaiLoginType loginType) {
        GameLoginRequest request = new GameLoginRequest();
        request.setLoginType(loginType);
        sendRequest(activity, request);
    }

    @Override
    public void switchLogin(Activity activity) {
        GameLoginRequest request = new GameLoginRequest();
        // The switch flag set here is what later makes dispatchResponse call onSwitchAccount
        // instead of onSuccess.
        request.setSwitchAccount(true);
        sendRequest(activity, request);
    }

    @Override
    public void switchLogin(Activity activity, KwaiLoginType loginType) {
        GameLoginRequest request = new GameLoginRequest();
        request.setSwitchAccount(true);
        request.setLoginType(loginType);
        sendRequest(activity, request);
    }

    @Override
    public void refreshToken(Activity activity) {
        GameLoginRequest request = new GameLoginRequest();
        // A refresh uses the same request class with the REFRESH login type.
        request.setLoginType(KwaiLoginType.REFRESH);
        sendRequest(activity, request);
    }


    @Override
    public void requestNewAuthorize(Activity activity, KwaiLoginType loginType) {
        GameLoginRequest request = new GameLoginRequest();
        // Marks the request as a change of scope, on top of the chosen login type.
        request.setScopeChanged(true);
        request.setLoginType(loginType);
        sendRequest(activity, request);
    }

    @Override
    public void requestLive(Activity activity, String gameToken, String gameId) {
        // The arguments arrive as (gameToken, gameId) but go to the constructor as (gameId,
        // gameToken).
        sendRequest(activity, new GameLiveRequest(gameId, gameToken));
    }

    @Override
    public void changeLiveUser(final Activity activity, final String gameId, final String gameToken) {
        // Runs on the UI thread through ThreadUtil.executeUI. The activity is checked inside the
        // runnable because it can finish before the runnable runs.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                try {
                    if (activity == null || activity.isFinishing()) {
                        Log.e("com.kwai.opensdk.KwaiAPIV2", "Please don't finish activity");
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("extra_game_id", gameId);
                    intent.putExtra("extra_game_token", gameToken);

                    KwaiLiveView currentView = new KwaiLiveView(activity, intent);
                    // Reuses the current view stack when one exists, otherwise creates one on this
                    // activity, then pushes the live view built from the id and token.
                    ViewStackContainer stackContainer = ViewStackContainer.getCurrent();
                    if (stackContainer == null) {
                        stackContainer = ViewStackContainer.create(activity);
                    }
                    stackContainer.push(currentView);
                } catch (ActivityNotFoundException e) {
                    Log.e("com.kwai.opensdk.KwaiAPIV2", "Kwai activity not found");
                }
            }
        });
    }

    @Override
    public void logoff() {
        // The logout request is sent only when a token exists. The factory's logoff step always
        // runs.
        if (KwaiAPIFactory.getGameToken() != null) {
            new GameLogoutRequest().execute(null);
        }
        KwaiAPIFactory.onLogoff();

        // Float windows are removed by a post to the main looper, so when logoff is called on the
        // main thread they disappear after it returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FloatViewWindow.removeAll();
            }
        });
    }

    @Override
    public boolean showFloatView(final Activity activity) {
        if(KwaiAPIFactory.getGameToken() == null) {
            return false; // 没有登录时无法调用此浮标
        }

        if(!KwaiAPIFactory.isLogin()) {
            return false;
        }

        if(activity instanceof GatewayPayActivity
                || activity instanceof GatewayH5PayActivity
                || activity instanceof KwaiWebViewActivity) {
            return false;
        }

        if(FloatViewWindow.config == null || !FloatViewWindow.config.isTrashed()) {
            if(activity != null && !activity.isFinishing()) {
                FloatViewWindow.getInstance(activity).show();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean hideFloatView(Activity activity) {
        if(KwaiAPIFactory.getGameToken() == null) {
            return false; // 没有登录时无法调用此浮标
        }
        if(activity != null && !activity.isFinishing()) {
            FloatViewWindow.removeForActivity(activity);
        }
        return true;
    }

    @Override
    public boolean isSupportAPI(KwaiLoginType type) {
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        // Only the APP type depends on the app being installed and supporting the API. Every other
        // type returns true. The check uses a freshly created API object from the factory rather
        // than this instance.
        return (type == KwaiLoginType.APP && api.isKwaiAppInstalled() && api.isKwaiAppSupportAPI()) || (type != KwaiLoginType.APP);
    }

    @Override
    public void registerLoginListener(ILoginListener listener) {
        // Null listeners are ignored. The lists live in KwaiAPIFactory, and dispatchResponse reads
        // the login and bind lists when it notifies.
        if (listener != null) {
            KwaiAPIFactory.registerLoginListener(listener);
        }
    }

    @Override
    public void unRegisterLoginListener(ILoginListener listener) {
        if (listener != null) {
            KwaiAPIFactory.unRegisterLoginListener(listener);
        }
    }

    @Override
    public void registerPayListener(IPayListener listener) {
        // Register and unregister calls all ignore null and forward to the matching KwaiAPIFactory
        // list. The same pattern repeats for cash, bind, live and watch-live.
        if (listener != null) {
            KwaiAPIFactory.registerPayListener(listener);
        }
    }

    @Override
    public void unRegisterPayListener(IPayListener listener) {
        if (listener != null) {
            KwaiAPIFactory.unRegisterPayListener(listener);
        }
    }

    @Override
    public void registerCashListener(ICashListener listener) {
        if (listener != null) {
            KwaiAPIFactory.registerCashListener(listener);
        }
    }

    @Override
    public void unRegisterCashListener(ICashListener listener) {
        if (listener != null) {
            KwaiAPIFactory.unRegisterCashListener(listener);
        }
    }

    @Override
    public void registerBindListener(IBindListener listener) {
        if (listener != null) {
            KwaiAPIFactory.registerBindListener(listener);
        }
    }

    @Override
    public void unReigsterBindListener(IBindListener listener) {
        if (listener != null) {
            KwaiAPIFactory.unRegisterBindListener(listener);
        }
    }

    @Override
    public void registerLiveListener(ILiveListener listener) {
        if (listener != null) {
            KwaiAPIFactory.registerLiveListener(listener);
        }
    }

    @Override
    public void unRegisterLiveListener(ILiveListener listener) {
        if (listener != null) {
            KwaiAPIFactory.unRegisterLiveListener(listener);
        }
    }

    @Override
    public void registerWatchLiveListener(IWatchLiveListener listener) {
        if (listener != null) {
            KwaiAPIFactory.registerWatchLiveListener(listener);

        }

    }

    @Override
    public void unRegisterWatchLiveListener(IWatchLiveListener listener) {
        if (listener != null) {
            KwaiAPIFactory.unRegisterWatchLiveListener(listener);
        }
    }

    @Override
    public void requestWatchLive(Activity activity, String gameId, String extraJson) {
        // Goes through sendRequest, so the request's own app requirement decides whether the Kwai
        // app is checked.
        sendRequest(activity, new GameWatchLiveRequest(gameId, extraJson));
    }

    @Override
    public LiveInfo refreshWatchLive(Context context, String liveStreamId, String authorToken, String extraJson) {
        // Returns null for an empty extraJson. Otherwise the LiveInfo from GameTokenManager is
        // returned to the caller on the calling thread.
        if (TextUtils.isEmpty(extraJson)) {
            return null;
        }
        return GameTokenManager.refreshWatchLiveInfo(context, KwaiAPIFactory.getAppId(), liveStreamId, authorToken, false);
    }

    /**
     * Accepts immediately when the calling package equals this app's package. Otherwise it accepts
     * only when the caller is null or the fixed expected package, and app validation also passes.
     * On Android, getCallingPackage is null when the activity was not started for a result. For
     * example, caller "x.y" is rejected, while a null caller with a valid app is accepted.
     * Rejection also finishes the activity.
     */
    private boolean checkCaller(Activity activity) {
        String callingPackage = activity.getCallingPackage();
        if (!context.getPackageName().equals(callingPackage)) {
            boolean fromKwai = "com.smile.gifmaker".equals(callingPackage);
            if (!fromKwai) {
                Log.e("com.kwai.opensdk.KwaiAPIV2", "Package name is " + callingPackage);
            }
            // A caller that is known (started for a result) must be this app or the Kwai app.
            if ((callingPackage != null && !fromKwai) || !KwaiAPIFactory.validateApp()) {
                Log.e("com.kwai.opensdk.KwaiAPIV2", "Signature wrong.");
                activity.finish();
                return false;
            }
        }
        return true;
    }

    /**
     * For a successful login, the token is stored synchronously before any listener is notified,
     * so callbacks see getGameToken return the new token. Each listener gets its own runnable
     * posted to the main looper. Success requires result code exactly 1 and a non-null token, so
     * code 1 with a null token goes to onFail. Bind responses need only code 1. Other response
     * types are ignored.
     */
    public void dispatchResponse(final ApiResponse response) {
        if (response instanceof LoginResponse) {
            if (response != null) {
                if (((LoginResponse) response).isSuccess()) {
                    KwaiAPIFactory.onGetGameToken(((LoginResponse) response).getGameToken());
                }
            }
            if (KwaiAPIFactory.getClientLoginListenerList() != null) {
                final LoginResponse res = (LoginResponse) response;
                for (final ILoginListener loginListener : KwaiAPIFactory.getClientLoginListenerList()) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (res.isSwitchAccount()) {
                                if (res.getResultCode() == 1 && res.getGameToken() != null) {
                                    loginListener.onSwitchAccount(res.getGameToken());
                                } else {
                                    // String concatenation turns a null error message into the
                                    // text "null" instead of passing null.
                                    loginListener.onFail(res.getResultCode(), res.getErrorMsg() + "");
                                }

                            } else {
                                if (res.getResultCode() == 1 && res.getGameToken() != null) {
                                    loginListener.onSuccess(res.getGameToken());
                                } else {
                                    loginListener.onFail(res.getResultCode(), res.getErrorMsg() + "");
                                }
                            }
                        }
                    });
                }
            }
        } else if (response instanceof GameBindKwaiResponse) {
            if (KwaiAPIFactory.getClientBindListenerList() != null) {
                final GameBindKwaiResponse res = (GameBindKwaiResponse) response;
                for (final IBindListener listener : KwaiAPIFactory.getClientBindListenerList()) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (res.getResultCode() == 1) {
                                listener.onSuccess();
                            } else {
                                listener.onFail(res.getResultCode(), res.getErrorMsg() + "");
                            }
                        }
                    });
                }
            }
        }

    }

    @Override
    public void pay(Activity activity, PayParams payParams) {
        // Login state is passed as "a token exists", and PayRequest decides what to do when the
        // user is not logged in.
        boolean isLogIn = KwaiAPIFactory.getGameToken() != null;
        PayRequest request = new PayRequest(payParams);
        request.start(isLogIn, activity);
    }

    @Override
    public void cash(Activity activity, String iapSku, int iapAmount) {
        // Without a token, both id and token stay empty strings. The token is read only when the
        // id is non-empty, for example a token with an empty game id still sends an empty token.
        String gameId = "";
        String gameToken = "";
        if (KwaiAPIFactory.getGameToken() != null) {
            gameId = KwaiAPIFactory.getGameToken().getGameId();
        }

        if (!TextUtils.isEmpty(gameId)) {
            gameToken = KwaiAPIFactory.getGameToken().getGameToken();
        }

        CashParams params = new CashParams(gameId, gameToken, iapSku, iapAmount);
        CashTask task = new CashTask(params, new CashListenerAdapter());
        task.cash(activity);

    }

    @Override
    public void showCashList(Activity activity, String toast) {
        // Same id and token rule as cash, but the params carry a toast text instead of a SKU and
        // amount.
        String gameId = "";
        String gameToken = "";
        if (KwaiAPIFactory.getGameToken() != null) {
            gameId = KwaiAPIFactory.getGameToken().getGameId();
        }

        if (!TextUtils.isEmpty(gameId)) {
            gameToken = KwaiAPIFactory.getGameToken().getGameToken();
        }

        CashParams params = new CashParams(gameId, gameToken, toast);
        CashTask task = new CashTask(params, new CashListenerAdapter());
        task.showCashList(activity);
    }

    @Override
    public void bind(Activity activity) {
        // A null login type is passed through to KwaiBindView.
        KwaiBindView.show(activity, null);
    }

    @Override
    public void bind(Activity activity, KwaiLoginType type) {
        KwaiBindView.show(activity, type);

    }


    @Override
    public void startUserCertification(Activity activity, final CertificationCallback callback) {
        // Not logged in fails with -100, and a tourist login fails with -103. Both return before
        // certification starts, and the caller's callback may be null.
        if (!KwaiAPIFactory.isLogin()) {
            //未登录
            if (callback != null) {
                callback.onCertificationFailure(-100, ResourceManager.getString(activity, "kwai_opensdk_certification_faild_not_login"));
            }
            return;
        }


        if (KwaiAPIFactory.isTouristLogin()) {
            //当前是游客登录态
            if (callback != null) {
                callback.onCertificationFailure(-103, ResourceManager.getString(activity, "kwai_opensdk_certification_faild_not_spport_tourist"));
            }
            return;
        }

        // Wraps the caller's callback so that a success also syncs anti-addiction status. A
        // failure is passed through unchanged.
        CertificationCallback certificationCallback = new CertificationCallback() {
            @Override
            public void onCertificationSuccess() {
                if (callback != null) {
                    callback.onCertificationSuccess();
                }
                //同步防沉迷状态
                syncAntiAddictStatus();
            }

            @Override
            public void onCertificationFailure(int code, String msg) {
                if (callback != null) {
                    callback.onCertificationFailure(code, msg);
                }
            }
        };
        // This call passes true as its last argument, while the login flow passes false.
        CertificationManager.startCertification(activity, certificationCallback, KwaiAPIFactory.getAppId(), KwaiAPIFactory.getGameToken().getGameId(),
                KwaiAPIFactory.getGameToken().getGameToken(), true);
    }

    @Override
    public void registerGameAntiAddictListener(GameAntiAddictListener listener) {
        CertificationApi.setAntiAddictListener(listener);
    }

    @Override
    public void enableCustomUI(boolean enable) {
        CertificationApi.setAntiAddictionEnabled(enable);
    }

    @Override
    public void syncAntiAddictStatus() {
        // Passes whatever token is currently stored, which may be null.
        CertificationApi.startAntiAddiction(KwaiAPIFactory.getAppId(), KwaiAPIFactory.getGameToken());
    }

    @Override
    public void takeOverAntiAddictRequest(boolean isTakeOver) {
        // Inverted: taking over the request disables the heartbeat, and giving it back enables it.
        CertificationApi.setHeartBeatEnabled(!isTakeOver);
    }

    @Override
    public void setAntiAddictResponseIfTakeOver(AddictionInfo addictionInfo) {
        CertificationApi.setAddictionInfo(addictionInfo);
    }

    @Override
    public void showUserCenter(Activity activity) {
        // Does nothing without a token. The URL is built from the app id, the token's id and
        // value, and the formatted change flag.
        if (KwaiAPIFactory.getGameToken() == null) {
            return;
        }

        Intent intent = new Intent(activity, KwaiWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_need_show_title", true);
        bundle.putString("extra_title", ResourceManager.getString(activity, "kwai_opensdk_user_center"));
        String changeFlag = WebUrlBuilder.formatHasChange(KwaiAPIFactory.getHasChange());
        String url = WebUrlBuilder.buildUserCenterUrl(KwaiAPIFactory.getAppId(), KwaiAPIFactory.getGameToken().getGameId(), KwaiAPIFactory.getGameToken().getGameToken(), changeFlag);
        bundle.putString("extra_url", url);
        // The request code travels as an extra, and the activity is started with startActivity.
        bundle.putInt("extra_request_code", KwaiWebViewActivity.REQUEST_CODE_USER_CENTER);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * 设置浮标初始化位置
     */
    @Override
    public void setFloatViewInitLocation(FloatViewInitLocation location) {
        FloatViewWindow.setInitLocation(location);
    }

    /**
     * 查询用户是否成年
     */
    @Override
    public void queryAdult() {

        // The token is checked before scheduling and again on the worker thread, since it can
        // change in between.
        if (KwaiAPIFactory.getGameToken() == null) {
            //如果游戏还没有登录则不去查询
            return;
        }

        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                if(KwaiAPIFactory.getGameToken() == null) {
                    return;
                }
                CertificationManager.queryUserCertification(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(),
                        KwaiAPIFactory.getGameToken().getGameId(),
                        KwaiAPIFactory.getGameToken().getGameToken());
            }
        });
    }

    /**
     * 设置浮标红点状态
     */
    @Override
    public void setFloatViewRedIconStatus(boolean faded) {
        // The faded state is applied to every float view at once.
        FloatViewWindow.setFadedForAll(faded);
    }

}
