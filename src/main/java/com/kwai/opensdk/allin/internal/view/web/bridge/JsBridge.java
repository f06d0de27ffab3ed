/*
 * Base for URL-style bridges. Each subclass owns one name and reads its action from the URI path,
 * while the static helpers build the {code, msg, ...} JSON answer and call the page's named
 * callback with it on the UI thread. An unknown action is answered with code -1 through
 * unknownAction. closePage closes the enclosing BaseWebView found by findPage, and finishes the
 * activity only when there is none.
 */
package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.view.webpage.BaseWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面通过 jsbridge://<name>/<action>?参数&callback=<js函数名> 调用的桥，结果以 JSON 传给 callback
 */
public abstract class JsBridge {

    public abstract String getName();

    public abstract void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri);

    public void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(WebView webView, Activity activity, int requestCode, String[] permissions, int[] grantResults) {
    }

    protected static String getAction(Uri uri) {
        String path = uri.getPath();
        // Strips every slash, so a path "/copy" gives "copy", "/a/b" gives "ab", and a URI without
        // a path gives "".
        return path == null ? "" : path.replace("/", "");
    }

    /**
     * 结果：code 为 0 表示成功，后面是成对的键和值
     */
    protected static JSONObject result(int code, String msg, Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("msg", msg);
            // Pairs are read two at a time, and an odd trailing key is ignored: ("id", 5, "x")
            // puts only id. JSONObject.put with null removes the key, so a null msg, as on
            // success, is left out.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                result.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    protected static void callback(final WebView webView, Uri uri, final JSONObject result) {
        final String callback = uri.getQueryParameter("callback");
        // With no callback parameter in the URI the result is dropped, and the page gets no
        // answer.
        if (webView == null || TextUtils.isEmpty(callback)) {
            return;
        }
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript exists from KitKat; older versions run the call through a
                // javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("javascript:" + callback + "(" + result.toString() + ")", null);
                } else {
                    webView.loadUrl("javascript:" + callback + "(" + result.toString() + ");");
                }
            }
        });
    }

    protected static void unknownAction(WebView webView, Uri uri) {
        callback(webView, uri, result(-1, "unknown action: " + getAction(uri)));
    }

    /**
     * 包含该 WebView 的页面，没有时为 null
     */
    protected static BaseWebView findPage(View view) {
        ViewParent parent = view == null ? null : view.getParent();
        // Walks up the parents, so the WebView may sit at any depth inside the page.
        while (parent != null && !(parent instanceof BaseWebView)) {
            parent = parent.getParent();
        }
        return (BaseWebView) parent;
    }

    protected static void closePage(BaseWebView page, Activity activity) {
        if (page != null) {
            page.close();
        } else {
            activity.finish();
        }
    }
}
