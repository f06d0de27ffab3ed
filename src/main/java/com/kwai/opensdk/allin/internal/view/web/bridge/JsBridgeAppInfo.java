package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

/**
 * jsbridge://appinfo/get
 */
public class JsBridgeAppInfo extends JsBridge {

    @Override
    public String getName() {
        return "appinfo";
    }

    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri) {
        if (!"get".equals(getAction(uri))) {
            unknownAction(webView, uri);
            return;
        }
        // A null from any getter drops that key instead of failing, because JSONObject.put removes
        // keys given null; loadLabel is wrapped in String.valueOf so appName is always present.
        callback(webView, uri, result(0, null,
                "packageName", activity.getPackageName(),
                "appName", String.valueOf(activity.getApplicationInfo().loadLabel(activity.getPackageManager())),
                "versionName", DataUtil.getAppVersionName(),
                "versionCode", DataUtil.getAppVersionCode(),
                "appId", DataUtil.getAppId(),
                "channel", AllInSDKClient.getChannel()));
    }
}
