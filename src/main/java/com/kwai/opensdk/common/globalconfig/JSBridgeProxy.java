/*
 * Receives the callbacks of the SDK's web page, each with the WebView or URL it concerns.
 * GlobalConfig creates the only instance shown, a WebViewJsBridgeProxyManager, and every
 * getJSBridgeProxy call returns that same object.
 */
package com.kwai.opensdk.common.globalconfig;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

/**
 * The JS bridge behind the SDK's web page (KwaiWebViewActivity): WebViewJsBridgeProxyManager.
 */
public interface JSBridgeProxy {

    /**
     * Writes the login cookies for url.
     */
    void syncCookie(String url, boolean clearSessionCookie);

    void onBackPress(WebView webView, Activity activity);

    void onDestory(String url);

    void onPageLoaded(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener);

    /**
     * Handles a bridge or scheme URL; true when it was consumed.
     */
    boolean jsParser(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url);

    void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data);

    /**
     * Gets the page's WebView with the permission result, unlike
     * GlobalConfig.handlePermissionResult, which goes through ActivityLifeCycleManager.
     */
    void onRequestPermissionsResult(WebView webView, Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
