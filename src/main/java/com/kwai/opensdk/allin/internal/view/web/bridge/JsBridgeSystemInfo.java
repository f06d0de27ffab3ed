package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

/**
 * jsbridge://systeminfo/get
 */
public class JsBridgeSystemInfo extends JsBridge {

    @Override
    public String getName() {
        return "systeminfo";
    }

    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri) {
        if ("get".equals(getAction(uri))) {
            // networkType is "wifi" or another lowercase type name. When offline, getNetWorkType
            // returns null and JSONObject.put leaves the key out.
            callback(webView, uri, result(0, null,
                    "os", "android",
                    "osVersion", Build.VERSION.RELEASE,
                    "apiLevel", Build.VERSION.SDK_INT,
                    "model", Build.MODEL,
                    "manufacturer", Build.MANUFACTURER,
                    "networkType", NetworkUtil.getNetWorkType(activity)));
        } else {
            unknownAction(webView, uri);
        }
    }
}
