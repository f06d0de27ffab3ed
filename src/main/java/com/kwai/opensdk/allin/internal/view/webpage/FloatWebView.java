/*
 * Overlay web page added into an activity's content frame, with an optional progress bar and no
 * title bar. On load it first offers the URL to the bridge's iFrameJSParser and loads it directly
 * only when the parser does not take it. Close removes the view from the content frame and
 * destroys it; it never asks for cookie sync, and its title callbacks do nothing.
 */
package com.kwai.opensdk.allin.internal.view.webpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class FloatWebView extends BaseWebView {

    WebView webView;
    ProgressBar progressBar;
    boolean hideProgress = false;

    public FloatWebView(Activity activity, Intent intent) {
        super(activity, intent);
    }

    @Override
    protected void readArguments(Bundle bundle) {
        if (bundle != null) {
            // A missing hide_progress extra reads as false, so progress shows.
            hideProgress = bundle.getBoolean("hide_progress");
        }
    }

    @Override
    protected void initViews() {
        webView = findViewById(ResUtil.getId(activity, "webview"));
        progressBar = findViewById(ResUtil.getId(activity, "progressBar"));
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void loadContent() {
        // The start URL is passed both as base and as target URL to the parser.
        if (!jsBridgeProxy.iFrameJSParser(getWebView(), getTitleBarListener(), activity, url, url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean needsCookieSync() {
        return false;
    }

    @Override
    public void close() {
        // Assumes this view was added straight to the android.R.id.content frame; it is removed
        // before destroy runs.
        FrameLayout content = (FrameLayout) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        content.removeView(this);
        destroy();
    }

    @Override
    protected String getLayoutName() {
        return "allin_game_float_webview";
    }

    @Override
    protected void updateProgress(int progress) {
        // With hide_progress set the bar is never shown, though hideProgress still hides it.
        if (hideProgress) {
            return;
        }
        progressBar.setProgress(progress);
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    protected void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    @Override
    protected WebViewJsBridgeProxyManager.TitleBarListener getTitleBarListener() {
        // Returns a new no-op listener on each call, as there is no title bar to update.
        return new WebViewJsBridgeProxyManager.TitleBarListener() {

            @Override
            public void setRightBtnText(String text, View.OnClickListener listener) {

            }

            @Override
            public void setRightRedDotVisible(boolean visible) {

            }
        };
    }

    @Override
    public void setTitle(String title) {

    }
}
