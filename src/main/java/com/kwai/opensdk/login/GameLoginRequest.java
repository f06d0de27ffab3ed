/*
 * Starts a game login, preferring silent reuse of a stored token over the interactive login
 * screen. execute marks a scope change when the cached token's scope no longer matches the
 * configured one. Then, on a background thread, it tries to refresh the stored login token and
 * hands a good result to the app's handler activity. Without a usable token, stand-alone logins
 * fall back to anonymous login and refresh requests report a missing token, while the remaining
 * paths push a LoginView on the UI thread. Failures reach the registered login listeners on the
 * main thread.
 */
package com.kwai.opensdk.login;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.AuthConstants;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.ApiRequest;
import com.kwai.opensdk.common.EventReporter;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.CertificationCache;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.gametoken.GameTokenManager;
import com.kwai.opensdk.view.ViewStackContainer;

import java.util.HashMap;
import java.util.List;

/**
 * Set loginType, switchAccount and scopeChanged before execute, because the background and UI
 * tasks read them after execute has returned.
 */
public class GameLoginRequest extends ApiRequest {
    /**
     * Null matches none of the type checks, so it behaves like a plain login and the login view
     * gets no type extra.
     */
    private KwaiLoginType loginType;
    private boolean switchAccount;
    /**
     * execute only ever sets this to true, never back, and once set it forces the login screen.
     */
    private boolean scopeChanged;

    @Override
    public boolean isAppRequired(){
        return loginType == KwaiLoginType.APP;
    }

    @Override
    public void notifyAppNotInstalled() {
        notifyAppNotInstalledFail();
    }

    @Override
    public boolean execute(final Activity activity) {
        GameToken gameToken = CertificationCache.getGameToken(KwaiAPIFactory.getContext(), "kwai");

        if (gameToken != null) {
            String scope = gameToken.getScope();
            // An empty cached scope counts as changed only if a default scope is configured;
            // otherwise the cached scope must equal the current one. Example: cached "a" against
            // current "a,b" sets the flag.
            if (TextUtils.isEmpty(scope)) {
                if (!TextUtils.isEmpty(AuthConstants.getDefaultScope())) {
                    scopeChanged = true;
                }
            } else if (!scope.equals(AuthConstants.getScope())) {
                scopeChanged = true;
            }
        }

        // execute returns true before any outcome is known; results arrive through the handler
        // activity, the listeners or the login view.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // do/while(false) is a block that break can leave: each break skips the silent
                // paths, including the STAND_ALONE and REFRESH fallbacks, and goes straight to the
                // login screen below.
                do {

                    if (switchAccount || scopeChanged) {
                        break;
                    }

                    GameToken gameToken = KwaiAPIFactory.getGameToken();
                    String loginToken = "";
                    if (gameToken != null) {
                        // A refresh needs both the current token and the login token cached for
                        // its game id; if either is missing, control falls through to the type
                        // fallbacks.
                        loginToken = CertificationCache.getCachedToken(KwaiAPIFactory.getContext(), gameToken.getGameId(), "kwai");
                    }
                    if (gameToken != null && !TextUtils.isEmpty(loginToken)) {

                        //刷新
                        LoginResponse response = GameTokenManager.refreshGameToken(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), gameToken.getGameId(), loginToken, gameToken.isTourist(), gameToken.isStandAlone());
                        //异步自动登录
                        if(loginType != KwaiLoginType.REFRESH) {
                            // Outside REFRESH mode each attempt is reported: 101 without a
                            // response, the server's code without a token, and 1 on success.
                            if (response == null) {
                                reportAutoLoginError(101, "network error");
                            } else {
                                if (response.getGameToken() == null) {
                                    reportAutoLoginError(response.getErrorCode(), response.getErrorMessage());
                                } else {
                                    reportAutoLoginError(1, "");
                                }
                            }
                        }


                        // The fresh fields are copied into the stored token object, so values not
                        // copied here, such as the game id, are kept.
                        if (response != null && response.getGameToken()!=null) {
                            gameToken.setTokenSign(response.getGameToken().getTokenSign());
                            gameToken.setGameToken(response.getGameToken().getGameToken());
                            gameToken.setAddictionInfo(response.getGameToken().getAddictionInfo());
                            gameToken.setCertificationInfo(response.getGameToken().getCertificationInfo());
                            gameToken.setLoginByRefreshToken(response.getGameToken().isLoginByRefreshToken());

                            if (loginType != KwaiLoginType.REFRESH) {
                                launchLogin(activity, gameToken);
                            } else {
                                Log.d("login", "call refresh with login token");
                                launchRefresh(activity, gameToken);
                            }
                            return;
                        } else  {

                            // No response or error 100200500 ends without a login screen: normal
                            // logins fail with -1000, and REFRESH sends an empty refresh result.
                            // Any other code breaks out to the login screen, even in REFRESH mode.
                            if (response==null || response.getErrorCode() == 100200500) {
                                if (loginType != KwaiLoginType.REFRESH) {
                                    notifyFail(-1000, " response is null " + (response!=null?response.getErrorMessage():""));
                                } else {
                                    Log.d("login", "call refresh with login token");
                                    launchRefresh(activity, null);
                                }
                                return;

                            } else {
                                break;
                            }

                        }
                    }

                    //独立域名
                    if (loginType == KwaiLoginType.STAND_ALONE) {
                        // Code 1 is the only success; otherwise listeners get the server's code,
                        // or -1000 with the network type appended when there is no response.
                        LoginResponse response = GameTokenManager.anonymousLogin(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), true);
                        if (response != null && response.getErrorCode() == 1) {
                            launchLogin(activity, response.getGameToken());
                        } else {

                            if (response != null) {
                                notifyFail(response.getErrorCode(), response.getErrorMessage());
                            } else {
                                notifyFail(-1000, "response is null, network type " + NetworkUtil.getNetWorkType(activity));
                            }

                        }

                        return;
                    }

                    //刷新
                    if (loginType == KwaiLoginType.REFRESH) {
                        // A null token makes launchRefresh report code 1004.
                        Log.d("login", "call refresh without login token");
                        launchRefresh(activity, null);
                        return;
                    }
                } while (false);

                // Fails fast with 1001 before switching threads; the UI task checks isFinishing
                // again because the activity may finish while the task waits.
                if (null == activity || activity.isFinishing()) {
                    notifyActivityFinished();
                    return;
                }

                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            Log.e(GameLoginRequest.class.getSimpleName(), "Please don't finish activity");
                            return;
                        }
                        // Tells the login view why it opened: 3001 for an account switch, 3002 for
                        // a scope change, else 0. switchAccount wins when both are set.
                        int requestCode = 0;
                        if (switchAccount) {
                            requestCode = 3001;
                        } else if (scopeChanged) {
                            requestCode = 3002;
                        }

                        Intent request = new Intent();
                        request.putExtra("EXTRA_CODE", requestCode);
                        if (loginType != null) {
                            // Sent as an ordinal, so reordering the enum constants changes what
                            // the view receives.
                            request.putExtra("EXTRA_CODE_LOGIN_V2_TYPE", loginType.ordinal());
                        }
                        LoginView loginView = new LoginView(activity, request);
                        ViewStackContainer viewStackContainer = ViewStackContainer.getCurrent();
                        if (viewStackContainer == null) {
                            viewStackContainer = ViewStackContainer.create(activity);
                        }
                        viewStackContainer.push(loginView);
                    }
                });

            }
        });

        return true;
    }

    /**
     * Sends a refresh result to the handler activity named from the app's package name: code 1
     * with a token, or 1004 without one, in which case no game_token extra is written.
     * startActivity throws ActivityNotFoundException if the app declares no such activity.
     */
    public void  launchRefresh(Activity activity, GameToken gameToken) {
        LoginResponse response = new LoginResponse();
        response.setErrorCode(gameToken!=null? 1:1004);
        response.setGameToken(gameToken);
        response.setCommand("kwai.localtoken.refresh");

        Intent resultIntent = new Intent();
        resultIntent.setClassName(activity.getPackageName(), activity.getPackageName()
                + ".kwai.KwaiHandlerActivity");
        response.writeToIntent(resultIntent);
        activity.startActivity(resultIntent);
    }


    /**
     * Like launchRefresh but with the login command and a code that is always 1, so here it is
     * called only with a token from a successful refresh or anonymous login.
     */
    public void launchLogin(Activity activity, GameToken gameToken) {
        LoginResponse response = new LoginResponse();
        response.setErrorCode(1);
        response.setGameToken(gameToken);
        response.setCommand("kwai.localtoken.login");

        Intent resultIntent = new Intent();
        resultIntent.setClassName(activity.getPackageName(), activity.getPackageName()
                + ".kwai.KwaiHandlerActivity");
        response.writeToIntent(resultIntent);
        activity.startActivity(resultIntent);
    }

    /**
     * The code goes in the result field, 1 on success, and the message in error_msg.
     */
    private void reportAutoLoginError(int errorCode, String errorMessage) {
        HashMap<String, String> extra = new HashMap<>();
        extra.put("result", "" + errorCode);
        extra.put("error_msg", errorMessage);
        EventReporter.report("allin_sdk_auto_login", extra);
    }

    public void notifyActivityFinished() {
        // Each listener gets its own post to the main looper, so callbacks run on the UI thread
        // after this returns; a null or empty list notifies nobody.
        final List<ILoginListener> loginListenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (loginListenerList != null && loginListenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener loginListener : loginListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginListener.onFail(1001, "activity is finish or is null");
                    }
                });
            }
        }
    }

    public void notifyAppNotInstalledFail() {
        // Same main-thread fan-out, with code 1003.
        final List<ILoginListener> loginListenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (loginListenerList != null && loginListenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener loginListener : loginListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginListener.onFail(1003, "kwai app not install or not support");
                    }
                });
            }
        }
    }

    private void notifyFail(final int errorCode, final String errorMessage) {
        // Same fan-out with the caller's code and message.
        final List<ILoginListener> loginListenerList = KwaiAPIFactory.getClientLoginListenerList();
        if (loginListenerList != null && loginListenerList.size() > 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (final ILoginListener loginListener : loginListenerList) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loginListener.onFail(errorCode, errorMessage);
                    }
                });
            }
        }
    }

    public void setLoginType(KwaiLoginType loginType) {
        this.loginType = loginType;
    }

    public void setSwitchAccount(boolean switchAccount) {
        this.switchAccount = switchAccount;
    }

    public void setScopeChanged(boolean scopeChanged) {
        this.scopeChanged = scopeChanged;
    }
}
