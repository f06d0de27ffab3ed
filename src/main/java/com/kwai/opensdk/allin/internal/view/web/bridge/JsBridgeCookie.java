package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

/**
 * jsbridge://cookie/get 读取当前页面的cookie，jsbridge://cookie/sync 重新写入当前登录的 game_id、game_token、app_id
 */
public class JsBridgeCookie extends JsBridge {

    @Override
    public String getName() {
        return "cookie";
    }

    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri) {
        String action = getAction(uri);
        if ("get".equals(action)) {
            callback(webView, uri, result(0, null, "cookie", CookieManager.getInstance().getCookie(canonicalUrl)));
        } else if ("sync".equals(action)) {
            new WebViewJsBridgeProxyManager().syncCookie(canonicalUrl, false);
            callback(webView, uri, result(0, null));
        } else {
            unknownAction(webView, uri);
        }
    }
}
