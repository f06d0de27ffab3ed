package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

/**
 * jsbridge://clipboard/copy?text=... 与 jsbridge://clipboard/read
 */
public class JsBridgeClipboard extends JsBridge {

    @Override
    public String getName() {
        return "clipboard";
    }

    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String action = getAction(uri);
        if ("copy".equals(action)) {
            String text = uri.getQueryParameter("text");
            clipboard.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
            callback(webView, uri, result(0, null));
        } else if ("read".equals(action)) {
            String text = "";
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).coerceToText(activity) != null) {
                text = clip.getItemAt(0).coerceToText(activity).toString();
            }
            callback(webView, uri, result(0, null, "text", text));
        } else {
            unknownAction(webView, uri);
        }
    }
}
