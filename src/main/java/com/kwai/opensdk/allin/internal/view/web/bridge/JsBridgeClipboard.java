package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

/**
 * jsbridge://clipboard/copy?text=...
 */
public class JsBridgeClipboard extends JsBridge {

    @Override
    public String getName() {
        return "clipboard";
    }

    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri) {
        if (!"copy".equals(getAction(uri))) {
            unknownAction(webView, uri);
            return;
        }
        String text = uri.getQueryParameter("text");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing text parameter copies an empty string, so the clipboard is overwritten even
        // then; the "text" label is only the clip's description.
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
        callback(webView, uri, result(0, null));
    }
}
