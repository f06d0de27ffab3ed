/*
 * Passes strings from page script to the game's AllInWebViewListener. Delivery always happens on
 * the UI thread, and strings are dropped when no listener was given.
 */
package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.webkit.JavascriptInterface;

import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

/**
 * 游戏注册的桥：页面调用 window.<name>.call(data)，data 交给游戏的回调
 */
public class GameListenerJsInterface {

    private String name;
    private AllInWebViewListener listener;

    public GameListenerJsInterface(String url, int webviewId, String name, AllInWebViewListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public String getName() {
        return name;
    }

    @JavascriptInterface
    public void call(final String data) {
        // Moves the callback off the WebView bridge thread onto the UI thread, so listener code
        // may touch views.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // A null listener is allowed; calls are then silently ignored.
                if (listener != null) {
                    listener.onResult(data);
                }
            }
        });
    }
}
