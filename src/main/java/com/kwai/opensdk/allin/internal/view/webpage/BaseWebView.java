/*
 * Abstract frame layout that hosts a WebView page inside an activity and connects it to a JS
 * bridge proxy, while subclasses supply the layout, views, content loading, title and progress
 * handling. The constructor reads the webview id and URL from the intent extras, registers the
 * instance in a static id map, creates the bridge proxy and inflates the subclass layout. On
 * attach it runs readArguments, initViews, configureWebView and loadContent in that order, so the
 * WebView exists before it is configured. A static live-instance count decides when cookies are
 * synced on open and cleared by the last destroy, which runs on the UI thread and unregisters the
 * id.
 */
package com.kwai.opensdk.allin.internal.view.webpage;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.kwai.opensdk.allin.client.enums.AllInWebViewOrientation;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.manager.WebViewManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * webview弹框的基类
 */
public abstract class BaseWebView extends FrameLayout {

    /**
     * 当前实例的数量
     */
    private static int instanceCount = 0;
    /**
     * Maps a webview id to its live instance; filled in the constructor only for nonzero ids and
     * emptied in destroy, and a later instance with the same id replaces the earlier entry.
     */
    private static Map<Integer, BaseWebView> webViewMap = new HashMap<>();

    protected Intent intent;
    protected Activity activity;
    protected WebViewJsBridgeProxyManager jsBridgeProxy;
    /**
     * Configuration orientation value, refreshed from the activity resources at construction, on
     * configuration change and in setWebViewOrientation.
     */
    protected int orientation;
    protected int webViewId;
    protected String url;
    /**
     * Set false by the WebViewClient when the bridge takes over a navigation, so the chrome client
     * hides the progress bar instead of updating it.
     */
    protected boolean canShowLoadingView = true;
    /**
     * Inflating with this as the root attaches the layout here, so this holds this layout itself.
     */
    protected View rootView;
    /**
     * Guards destroy so the teardown and the count decrement run at most once per instance.
     */
    private boolean destroyed;

    /**
     * initFromIntent runs inside the super constructor, before the subclass constructor body and
     * field initializers, so subclass fields are still unset while it runs.
     */
    public BaseWebView(Activity activity, Intent intent) {
        super(activity);
        this.activity = activity;
        this.intent = intent;
        initFromIntent(intent);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (intent != null) {
            // Subclass arguments are read before initViews because views such as the title bar
            // depend on them; this repeats on every attach.
            readArguments(intent.getExtras());
        }
        initViews();
        // getWebView is filled only by the subclass initViews, so configuration must follow it or
        // it would see null.
        configureWebView();
        loadContent();
    }

    private void initFromIntent(Intent intent) {
        // Counted for every construction, even without an intent; destroy decrements it once.
        instanceCount++;
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // A missing id reads as 0, and an id of 0 is never put in the map.
            webViewId = bundle.getInt("game_webview_id", 0);
            url = bundle.getString("webview_url");
            if (webViewId != 0) {
                webViewMap.put(webViewId, this);
            }
        }
        jsBridgeProxy = new WebViewJsBridgeProxyManager();
        // getLayoutName is called before the subclass has finished constructing, so it must return
        // a value that needs no subclass field.
        rootView = LayoutInflater.from(activity).inflate(ResUtil.getLayout(activity, getLayoutName()), this);
        if (activity.getResources() != null && activity.getResources().getConfiguration() != null) {
            orientation = activity.getResources().getConfiguration().orientation;
        }
    }

    protected abstract void readArguments(Bundle bundle);

    protected abstract void initViews();

    public abstract WebView getWebView();

    protected abstract void loadContent();

    public abstract boolean needsCookieSync();

    public abstract void close();

    protected abstract String getLayoutName();

    /**
     * Applies fixed WebView settings, installs the page and chrome clients, then hands the WebView
     * to the bridge proxy; called on attach after initViews.
     */
    protected void configureWebView() {
        getWebView().setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        getWebView().setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        getWebView().getSettings().setJavaScriptEnabled(true);
        getWebView().getSettings().setPluginState(WebSettings.PluginState.ON);
        getWebView().getSettings().setSupportZoom(true);
        getWebView().getSettings().setBuiltInZoomControls(false);
        getWebView().getSettings().setUseWideViewPort(true);
        getWebView().getSettings().setLoadWithOverviewMode(true);
        getWebView().getSettings().setDefaultTextEncodingName("UTF-8");
        getWebView().getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        // No cache is used and the existing cache is cleared, so each open fetches the page again.
        getWebView().getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getWebView().clearCache(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWebView().getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Remote content debugging is turned on only when Constant.isUserTest is set and the API
        // level allows it.
        if (Constant.isUserTest && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        getWebView().setWebViewClient(new JsBridgeWebViewClient(activity, jsBridgeProxy, getTitleBarListener(), this, url));
        getWebView().setWebChromeClient(new WebChromeClient() {

            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                // A page calling window.close closes the container through the subclass close.
                close();
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (!TextUtils.isEmpty(title)) {
                    setTitle(title);
                }
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Below 100 the bar updates only while loading views are allowed; 100, or any
                // value after a bridge takeover, hides it. E.g. 40 with canShowLoadingView true
                // shows 40, while 40 with it false hides the bar.
                if (newProgress != 100 && canShowLoadingView) {
                    updateProgress(newProgress);
                } else {
                    hideProgress();
                }
            }

        });
        // Sync is requested only for cookie-syncing subclasses when this is the sole live
        // instance; a second DefaultWebView opened while one is live passes false.
        jsBridgeProxy.syncCookie(url, needsCookieSync() && instanceCount <= 1);
        jsBridgeProxy.addJavaInterface(activity, url, getWebView(), webViewId);
    }

    public void setCanShowLoadingView(boolean canShowLoadingView) {
        this.canShowLoadingView = canShowLoadingView;
    }


    /**
     * Back handling is decided by the bridge proxy, given the WebView and the activity.
     */
    public void goBack() {
        jsBridgeProxy.onBackPress(getWebView(), activity);
    }

    /**
     * The host activity must forward its results here for the bridge to receive them.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        jsBridgeProxy.onActivityResult(getWebView(), activity, requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        jsBridgeProxy.onRequestPermissionsResult(getWebView(), activity, requestCode, permissions, grantResults);
    }

    /**
     * Tears down on the UI thread: decrements the count once, detaches and destroys the WebView,
     * unregisters the id, notifies the proxy, releases the matching WebViewManager and finally
     * clears cookies when the last cookie-syncing instance goes.
     */
    public void destroy() {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                instanceCount--;
                destroyed = true;
                try {
                    WebView webView = getWebView();
                    // The WebView is removed from its parent before it is destroyed.
                    if (webView.getParent() != null) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }
                    webView.clearHistory();
                    webView.clearCache(true);
                    // Loading a blank page replaces the current content before the WebView is
                    // freed and destroyed.
                    webView.loadUrl("about:blank");
                    webView.freeMemory();
                    webView.destroy();
                } catch (IllegalArgumentException ignored) {

                }
                webViewMap.remove(webViewId);
                jsBridgeProxy.onDestory(url);

                if (WebViewManager.getById(webViewId) != null) {
                    WebViewManager.getById(webViewId).release();
                }

                // Cookies are cleared only once no instances remain; destroying the first of two
                // leaves the count at 1 and keeps them.
                if (needsCookieSync() && instanceCount <= 0) {
                    CookieSyncManager.createInstance(GlobalData.getContext());
//                    退出时清除cookie
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    // Pages whose URL contains realName/identification keep their cookies on exit.
                    if (!url.contains("realName/identification")) {
                        cookieManager.removeSessionCookie();
                        cookieManager.removeAllCookie();
                    }
                }
            }
        });
    }

    /**
     * Returns null for ids never registered or already destroyed.
     */
    public static BaseWebView getById(int id) {
        return webViewMap.get(id);
    }

    /**
     * Builds a javascript: call of functionName with the JSON params and runs it on the UI thread.
     * E.g. name onPay with params {"a":1} becomes javascript:onPay({"a":1}). From KitKat the
     * page's return value reaches resultCallback; older versions only report SUCCESS after loading
     * the URL, and a missing WebView reports FAIL.
     */
    public void callJs(final String functionName, final JSONObject params, final ValueCallback<String> resultCallback) {
        if (getWebView() == null) {
            if (resultCallback != null) {
                resultCallback.onReceiveValue("FAIL");
            }
            return;
        }
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (getWebView() == null) {
                    resultCallback.onReceiveValue("FAIL");
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Null params produce an empty argument list, as in javascript:onPay().
                    String paramsJson = params == null ? "" : params.toString();
                    String urlForJS = "javascript:" + functionName + "(" + paramsJson + ")";
                    getWebView().evaluateJavascript(urlForJS, resultCallback);
                } else {
                    String urlForJS = "javascript:" + functionName + "(" + (params == null ? "" : params.toString()) + ");";

                    getWebView().loadUrl(urlForJS);
                    if (resultCallback != null) {
                        resultCallback.onReceiveValue("SUCCESS");
                    }
                }

            }
        });
    }

    /**
     * Requests a rotation only when the current orientation differs from the wanted one, and
     * records the expected orientation at once instead of waiting for onConfigurationChanged;
     * other enum values leave it as read.
     */
    public void setWebViewOrientation(AllInWebViewOrientation webViewOrientation) {
        if (activity.getResources() != null && activity.getResources().getConfiguration() != null) {
            orientation = activity.getResources().getConfiguration().orientation;
            switch (webViewOrientation) {
                case Portrait:
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        orientation = Configuration.ORIENTATION_PORTRAIT;
                    }
                    break;
                case Landscape:
                    if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        orientation = Configuration.ORIENTATION_LANDSCAPE;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Listener given to the WebViewClient and the bridge for the right title-bar button and its
     * red dot.
     */
    protected abstract WebViewJsBridgeProxyManager.TitleBarListener getTitleBarListener();


    /**
     * 设置包含弹框的标题，在url的title发生变化的时候调用
     */
    public abstract void setTitle(String title);

    /**
     * window focus 发生状态变化
     */
    public void onHostWindowFocusChanged(boolean hasWindowFocus) {
    }

    /**
     * activity visibility 发生状态变化
     */
    public void onVisibilityChanged(boolean hasVisibility) {

    }

    /**
     * No-op by default; subclasses override it to react to the keyboard.
     */
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
    }

    /**
     * 用户关闭了页面
     */
    public void onClosed() {
    }

    public int getWebViewId() {
        return webViewId;
    }

    /**
     * Forwards page finish to the callback of the WebViewManager registered under the same id, if
     * there is one.
     */
    public void onPageLoadFinished() {
        WebViewManager webViewManager = WebViewManager.getById(webViewId);
        if (webViewManager != null && webViewManager.getCallback() != null) {
            webViewManager.getCallback().onFinish();
        }
    }

    /**
     * Forwards page start in the same way as onPageLoadFinished.
     */
    public void onPageLoadStarted() {
        WebViewManager webViewManager = WebViewManager.getById(webViewId);
        if (webViewManager != null && webViewManager.getCallback() != null) {
            webViewManager.getCallback().onStart();
        }
    }


    /**
     * Does nothing before initViews has set the WebView.
     */
    public void loadUrl(String url) {
        if (getWebView() != null) {
            getWebView().loadUrl(url);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps orientation in step with the activity after a rotation the activity handles
        // itself.
        if (activity.getResources() != null && activity.getResources().getConfiguration() != null) {
            orientation = activity.getResources().getConfiguration().orientation;
        }
    }

    /**
     * Called by the chrome client at 100 percent or when loading views are suppressed.
     */
    protected abstract void hideProgress();

    /**
     * Called with values from 0 to 99 while loading views are allowed.
     */
    protected abstract void updateProgress(int newProgress);

}
