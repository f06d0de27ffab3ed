/*
 * Forwards a share channel chosen by the page to the game. The option name is matched
 * case-insensitively against AllInWebViewShareOption, then handed to the callback of the
 * WebViewManager registered for the enclosing page's id.
 */
package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.manager.WebViewManager;
import com.kwai.opensdk.allin.internal.view.webpage.BaseWebView;

import java.util.Locale;

/**
 * jsbridge://share/share?option=KWAI|WECHAT|QQ|WEIBO|QZONE|FRIEND，交给游戏的分享回调
 */
public class JsBridgeShare extends JsBridge {

    @Override
    public String getName() {
        return "share";
    }

    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri) {
        if (!"share".equals(getAction(uri))) {
            unknownAction(webView, uri);
            return;
        }
        AllInWebViewShareOption option;
        try {
            // String.valueOf keeps a missing option from throwing NullPointerException here by
            // turning it into the text "null". "qq" maps to QQ, while names that match no constant
            // are answered with code -1.
            option = AllInWebViewShareOption.valueOf(String.valueOf(uri.getQueryParameter("option")).toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            callback(webView, uri, result(-1, "unknown option: " + uri.getQueryParameter("option")));
            return;
        }
        BaseWebView page = findPage(webView);
        WebViewManager webViewManager = page == null ? null : WebViewManager.getById(page.getWebViewId());
        // A WebView outside any BaseWebView, or a page without a registered manager or callback,
        // gets code -1 and nothing is shared.
        if (webViewManager == null || webViewManager.getCallback() == null) {
            callback(webView, uri, result(-1, "no game web view"));
            return;
        }
        webViewManager.getCallback().onShareOption(option);
        callback(webView, uri, result(0, null));
    }
}
