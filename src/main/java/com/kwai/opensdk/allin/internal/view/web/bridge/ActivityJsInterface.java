/*
 * Exposed to page script under the name from getName. close moves to the UI thread and closes the
 * page registered under webviewId, or finishes the host activity when no such page is found.
 */
package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.view.webpage.BaseWebView;

/**
 * 页面所在的界面：window.AllInActivity.close()
 */
public class ActivityJsInterface {

    private Activity activity;
    private int webviewId;

    public ActivityJsInterface(Activity activity, String url, int webviewId) {
        this.activity = activity;
        this.webviewId = webviewId;
    }

    public String getName() {
        return "AllInActivity";
    }

    @JavascriptInterface
    public void close() {
        // JavaScript-interface methods run on a WebView background thread, so the view work is
        // posted to the UI thread.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                JsBridge.closePage(BaseWebView.getById(webviewId), activity);
            }
        });
    }
}
