package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

/**
 * jsbridge://cookie/sync 重新写入当前登录的 game_id、game_token、app_id
 */
public class JsBridgeCookie extends JsBridge {

    @Override
    public String getName() {
        return "cookie";
    }

    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri) {
        if (!"sync".equals(getAction(uri))) {
            unknownAction(webView, uri);
            return;
        }
        // A new manager instance is made for each call, so no manager state carries over between
        // syncs here.
        new WebViewJsBridgeProxyManager().syncCookie(canonicalUrl, false);
        callback(webView, uri, result(0, null));
    }
}
