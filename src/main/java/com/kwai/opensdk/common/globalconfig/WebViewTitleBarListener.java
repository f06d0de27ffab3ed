package com.kwai.opensdk.common.globalconfig;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

/**
 * The title bar of the SDK's web page, driven by bridge pages (right button text and red dot).
 * It is the title-bar listener that the JS bridge takes.
 */
public interface WebViewTitleBarListener extends WebViewJsBridgeProxyManager.TitleBarListener {
}
