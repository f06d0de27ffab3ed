/*
 * Ties an AllInWebViewClient to a web page identified by an integer id. Ids come from a shared
 * counter starting at 100, and each manager is kept in a static map so other code can find it with
 * getById. openUrl either navigates an existing BaseWebView registered under the same id or
 * creates one: a FloatWebView laid over the activity's content for non-full-screen configs, or an
 * AllInWebViewActivity started with the id and options as intent extras. Page events come back
 * through the callback field, which forwards load, share and request-filter events to the client's
 * listener. After release the client is null, so openUrl returns early and the callback forwards
 * nothing.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.client.enums.AllInWebViewWindowStyle;
import com.kwai.opensdk.allin.client.listener.AllInWebViewJSBridgeCallListener;
import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.client.model.AllInWebViewConfig;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.view.webpage.BaseWebView;
import com.kwai.opensdk.allin.internal.view.webpage.FloatWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class WebViewManager {

    /**
     * Ids begin at 100 and grow by one per manager for the life of the process; getAndIncrement
     * keeps them distinct even when managers are built on different threads.
     */
    private static AtomicInteger nextId = new AtomicInteger(100);
    /**
     * Registry from id to manager, filled in the constructor and emptied only by release, so a
     * manager that is never released stays reachable here.
     */
    private static Map<Integer, WebViewManager> instances = new HashMap<>();


    private int webViewId = 0;
    private AllInWebViewClient client;

    public WebViewManager(AllInWebViewClient client) {
        webViewId = nextId.getAndIncrement();
        this.client = client;
        // The same id is put into the intent as game_webview_id in openUrl, and BaseWebView
        // instances are looked up by this id, which links the page and this manager.
        instances.put(webViewId, this);
    }

    public int getId() {
        return webViewId;
    }

    public void openUrl(String url) {
        // Nothing happens for an empty url, after release has cleared the client, or when the
        // client has no activity to host the view.
        if (TextUtils.isEmpty(url) || client == null || client.activity == null) {
            return;
        }

        // An existing view under this id is reused and only navigated, so a second openUrl does
        // not open a second window.
        BaseWebView webView = BaseWebView.getById(webViewId);
        if (webView != null) {
            webView.loadUrl(url);
        } else {
            AllInWebViewConfig config = client.config;
            // Only a non-null config whose style is not FullScreen gets the floating view; a null
            // config falls through to the activity branch.
            if (config != null && !AllInWebViewWindowStyle.FullScreen.equals(config.windowStyle)) {
                Intent intent = new Intent();
                intent.putExtra("game_webview_id", webViewId);
                intent.putExtra("webview_url", url);
                if (config != null) {
                    intent.putExtra("hide_progress", config.hideProgressBar);
                }

                FloatWebView floatWebView = new FloatWebView(client.activity, intent);
                int screenW = client.activity.getWindow().getWindowManager().getDefaultDisplay().getWidth();
                int screenH = client.activity.getWindow().getWindowManager().getDefaultDisplay().getHeight();
                int defaultWidth = screenW / 2;
                int defaultHeight = screenH / 2;
                // The default floating size is a square whose side is half the shorter screen
                // side; for example, on 1920x1080 the halves are 960 and 540, giving 540x540.
                int defaultSize = defaultWidth > defaultHeight ? defaultHeight : defaultWidth;

                int floatWindowWidth = defaultSize;
                int floatWindowHeight = defaultSize;
                if (client.config != null && client.config.getFloatingWindowSize() != null) {
                    floatWindowWidth = client.config.getFloatingWindowSize().width;
                    floatWindowHeight = client.config.getFloatingWindowSize().height;
                }

                // Without a configured corner point the window is centred: (1920-540)/2 = 690 left
                // and (1080-540)/2 = 270 top.
                int leftPosition = (screenW - floatWindowWidth) / 2;
                int topPosition = (screenH - floatWindowHeight) / 2;
                if (client.config != null && client.config.getFloatWindowTopLeftCornerPoint() != null) {
                    // Corner point values are percentages of the screen size; for example, an x of
                    // 10 on a 1920-wide screen gives a left margin of 192. Multiplying before
                    // dividing keeps small percentages from rounding to zero.
                    leftPosition = screenW * client.config.getFloatWindowTopLeftCornerPoint().xAxisComparison / 100;
                    topPosition = screenH * client.config.getFloatWindowTopLeftCornerPoint().yAxisComparision / 100;
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(floatWindowWidth, floatWindowHeight);
                params.leftMargin = leftPosition;
                params.topMargin = topPosition;
                // The floating view is added to the activity's own content frame and placed by
                // margins, so it belongs to that activity's view tree.
                FrameLayout f = (FrameLayout) client.activity.getWindow()
                        .getDecorView()
                        .findViewById(android.R.id.content);
                f.addView(floatWebView, params);
            } else {
                // A FullScreen style, or no config at all, opens a separate activity that carries
                // the url and id as extras.
                Intent intent = new Intent(client.activity, AllInWebViewActivity.class);
                intent.putExtra("webview_url", url);
                intent.putExtra("game_webview_id", webViewId);
                if (config != null) {
                    intent.putExtra("hide_toolbar", config.hideToolBar);
                    intent.putExtra("share_options", config.shareValue);
                    // The orientation extra is added only when set, because getValue would
                    // otherwise be called on null.
                    if (config.orientation != null) {
                        intent.putExtra("orientation", config.orientation.getValue());
                    }
                    intent.putExtra("hide_progress", config.hideProgressBar);
                }
                client.activity.startActivity(intent);
            }
        }
    }

    /**
     * Runs a JS bridge call on the page with this id and hands the result to callback; with no
     * registered page the callback gets "FAIL" at once. The value is cast to String, so the page
     * must deliver a string or null.
     */
    public void evaluateScript(String apiName, JSONObject data, AllInWebViewJSBridgeCallListener callback) {
        BaseWebView webView = BaseWebView.getById(webViewId);
        if (webView == null) {
            if (callback != null) {
                callback.onResult("FAIL");
            }
            return;
        }

        webView.callJs(apiName, data, new ValueCallback() {
            @Override
            public void onReceiveValue(Object o) {
                notifyResult((String) o);
            }

            public void notifyResult(String result) {
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    public WebViewCallback getCallback() {
        return callback;
    }

    public interface WebViewCallback {
        void onStart();

        void onShareOption(AllInWebViewShareOption option);

        boolean shouldDenyRequest(String url);

        void onFinish();
    }

    /**
     * Forwards page events to the client's listener. Each method checks client and listener, so it
     * is harmless after release, and shouldDenyRequest allows every request (returns false) when
     * no listener is set.
     */
    public WebViewCallback callback = new WebViewCallback() {

        @Override
        public void onShareOption(AllInWebViewShareOption option) {
            if (client != null && client.webViewListener != null) {
                client.webViewListener.didClickWebViewShareOption(client, option);
            }
        }

        @Override
        public boolean shouldDenyRequest(String url) {
            if (client != null && client.webViewListener != null) {
                return client.webViewListener.shouldDenyRequest(client, url);
            }
            return false;
        }

        @Override
        public void onStart() {
            if (client != null && client.webViewListener != null) {
                client.webViewListener.didStartLoad(client);
            }
        }

        @Override
        public void onFinish() {
            if (client != null && client.webViewListener != null) {
                client.webViewListener.didFinishLoad(client);
            }
        }
    };

    public static WebViewManager getById(int webViewId) {
        return instances.get(webViewId);
    }

    /**
     * Clears the client and unregisters the id but does not touch the web view; close is what
     * shuts the page.
     */
    public void release() {
        client = null;
        instances.remove(webViewId);
    }

    /**
     * Returns an empty string rather than null when no page or inner WebView exists.
     */
    public String getCurrentUrl() {
        BaseWebView webView = BaseWebView.getById(webViewId);
        if (webView != null && webView.getWebView() != null) {
            return webView.getWebView().getUrl();
        } else {
            return "";
        }
    }

    /**
     * Returns null when no view is registered for this id.
     */
    public View getView() {
        return BaseWebView.getById(webViewId);
    }

    public void close() {
        BaseWebView webView = BaseWebView.getById(webViewId);
        if (webView != null) {
            webView.close();
        }
    }

    /**
     * Falls back to a fresh empty map, so callers can iterate without null checks, but anything
     * put into that map is not kept.
     */
    public Map<String, AllInWebViewListener> getBridgeMap() {
        if (client != null && client.bridgeMap != null) {
            return client.bridgeMap;
        } else {
            return new HashMap<>();
        }
    }

}
