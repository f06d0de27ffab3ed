package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.kwai.opensdk.allin.client.listener.AllInWebViewJSBridgeCallListener;
import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.internal.manager.WebViewManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.view.webpage.BaseWebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏注册的桥：window.<name>.call(data, callback)，交给游戏的回调；游戏的答复以 {"result":..} 传给页面的 callback
 */
public class GameListenerJsInterface {

    private int webviewId;
    private String name;
    private AllInWebViewListener listener;

    public GameListenerJsInterface(String url, int webviewId, String name, AllInWebViewListener listener) {
        this.webviewId = webviewId;
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    @JavascriptInterface
    public void call(final String data, final String callback) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                WebViewManager webViewManager = WebViewManager.getById(webviewId);
                if (listener == null || webViewManager == null) {
                    return;
                }
                listener.didReceiveJSBridgeCall(webViewManager.getClient(), name, data, new AllInWebViewJSBridgeCallListener() {
                    @Override
                    public void onResult(String result) {
                        BaseWebView page = BaseWebView.getById(webviewId);
                        if (page == null || TextUtils.isEmpty(callback)) {
                            return;
                        }
                        try {
                            page.callJs(callback, new JSONObject().put("result", result), null);
                        } catch (JSONException ignored) {
                        }
                    }
                });
            }
        });
    }
}
