package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;

/**
 * jsbridge://login/login，结果回给页面，也照常交给游戏之前设置的登录回调
 */
public class JsBridgeLogin extends JsBridge {

    @Override
    public String getName() {
        return "login";
    }

    @Override
    public void handle(final WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, final Uri uri) {
        if (!"login".equals(getAction(uri))) {
            unknownAction(webView, uri);
            return;
        }
        // 登录会替换SDK保存的登录回调，这里把事件继续交给游戏的回调
        final AllInUserListener gameListener = UserPlugin.getInstance().getUserListener();
        AllInSDKClient.login(new AllInUserListener() {
            // Set by the first success, switch or error. Later events still reach the game, but
            // the page callback fires at most once.
            private boolean answered;

            private void answer(int code, String msg, AccountModel account) {
                if (answered) {
                    return;
                }
                answered = true;
                // An error carries no account, so only code and msg are sent. Otherwise gameId and
                // gameToken come from the account's SDK user id and token.
                if (account == null) {
                    callback(webView, uri, result(code, msg));
                } else {
                    callback(webView, uri, result(code, msg, "gameId", account.getSdkUserId(), "gameToken", account.getSdkToken()));
                }
            }

            @Override
            public void onSuccess(AccountModel account) {
                if (gameListener != null) {
                    gameListener.onSuccess(account);
                }
                answer(0, null, account);
            }

            @Override
            public void onSwitchAccount(AccountModel account) {
                if (gameListener != null) {
                    gameListener.onSwitchAccount(account);
                }
                answer(0, null, account);
            }

            @Override
            public void onLogout() {
                if (gameListener != null) {
                    gameListener.onLogout();
                }
            }

            @Override
            public void onError(int code, String msg) {
                if (gameListener != null) {
                    gameListener.onError(code, msg);
                }
                answer(code, msg, null);
            }

            @Override
            public void onQueryResult(String result) {
                if (gameListener != null) {
                    gameListener.onQueryResult(result);
                }
            }
        });
    }
}
