/*
 * Hands the current game id, game token and app id to page script. On every call, each getter
 * checks the stored url with WebViewJsBridgeProxyManager.isValidDomain and returns "" for any
 * other domain.
 */
package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.webkit.JavascriptInterface;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

/**
 * 当前登录信息，与同步到cookie的值相同，只给允许的域名：window.AllInClient.getGameId() 等
 */
public class ClientJsInterface {

    /**
     * Fixed when the interface is created, so the domain check always tests this url even if the
     * page later navigates elsewhere.
     */
    private String url;

    public ClientJsInterface(String url, int webviewId) {
        this.url = url;
    }

    public String getName() {
        return "AllInClient";
    }

    @JavascriptInterface
    public String getGameId() {
        return WebViewJsBridgeProxyManager.isValidDomain(url) ? AllInSDKClient.getGameId() : "";
    }

    @JavascriptInterface
    public String getGameToken() {
        return WebViewJsBridgeProxyManager.isValidDomain(url) ? AllInSDKClient.getGameToken() : "";
    }

    @JavascriptInterface
    public String getAppId() {
        return WebViewJsBridgeProxyManager.isValidDomain(url) ? DataUtil.getAppId() : "";
    }
}
