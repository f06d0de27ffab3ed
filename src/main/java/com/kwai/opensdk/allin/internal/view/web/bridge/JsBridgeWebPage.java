/*
 * Opens a url from the page in a new AllInWebViewActivity with its title bar shown, then answers
 * code 0 at once without waiting for the new page.
 */
package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

/**
 * jsbridge://webpage/open?url=..&title=.. 在新的页面中打开
 */
public class JsBridgeWebPage extends JsBridge {

    @Override
    public String getName() {
        return "webpage";
    }

    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri) {
        if (!"open".equals(getAction(uri))) {
            unknownAction(webView, uri);
            return;
        }
        String pageUrl = uri.getQueryParameter("url");
        // An empty or missing url is refused with code -1 before any activity starts.
        if (TextUtils.isEmpty(pageUrl)) {
            callback(webView, uri, result(-1, "url is empty"));
            return;
        }
        Intent intent = new Intent(activity, AllInWebViewActivity.class);
        intent.putExtra("webview_url", pageUrl);
        // title is null when the page gives none; the title bar is requested regardless.
        intent.putExtra("extra_title", uri.getQueryParameter("title"));
        intent.putExtra("extra_need_show_title", true);
        activity.startActivity(intent);
        callback(webView, uri, result(0, null));
    }
}
