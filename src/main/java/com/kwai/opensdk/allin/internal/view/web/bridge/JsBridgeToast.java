package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

/**
 * jsbridge://toast/show?text=...
 */
public class JsBridgeToast extends JsBridge {

    @Override
    public String getName() {
        return "toast";
    }

    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri) {
        if ("show".equals(getAction(uri))) {
            String text = uri.getQueryParameter("text");
            // An empty or missing text shows nothing but still reports success, so the result does
            // not tell the page which case happened.
            if (!TextUtils.isEmpty(text)) {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
            callback(webView, uri, result(0, null));
        } else {
            unknownAction(webView, uri);
        }
    }
}
