/*
 * Lets a page step back, close itself or toggle the title bar's right red dot; every known action
 * answers code 0 after it runs.
 */
package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

/**
 * jsbridge://navigation/back、jsbridge://navigation/close 与 jsbridge://navigation/reddot?visible=true|false
 */
public class JsBridgeNavigation extends JsBridge {

    @Override
    public String getName() {
        return "navigation";
    }

    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri) {
        String action = getAction(uri);
        if ("back".equals(action)) {
            // Back first uses the WebView's own history. Only at its first entry does it close the
            // enclosing page, or the activity when there is none.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                closePage(findPage(webView), activity);
            }
        } else if ("close".equals(action)) {
            closePage(findPage(webView), activity);
        } else if ("reddot".equals(action)) {
            if (titleBarListener != null) {
                // Only the exact text "true" shows the dot; a missing or other value hides it.
                titleBarListener.setRightRedDotVisible("true".equals(uri.getQueryParameter("visible")));
            }
        } else {
            unknownAction(webView, uri);
            return;
        }
        callback(webView, uri, result(0, null));
    }
}
