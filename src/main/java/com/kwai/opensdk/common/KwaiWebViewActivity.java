/*
 * Shows a full-screen WebView for a URL passed in the launching intent, loading it by GET with
 * optional headers or by POST with a UTF-8 body, and finishes with an activity result.
 * processIntent fills the fields, and initView binds the views, clears cookies, configures the
 * WebView and starts the load. ActivityWebViewClient intercepts navigations and, depending on
 * requestCode, returns a login redirect as the result, routes pay links, opens account switching
 * or binding, or hands the URL to the JS bridge proxy from GlobalConfig. When a proxy is set, it
 * also gets back presses, page loads, destroy, and activity and permission results, and can drive
 * the title bar through listener.
 */
package com.kwai.opensdk.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.globalconfig.WebViewTitleBarListener;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.game.KwaiBindView;
import com.kwai.opensdk.login.LoginView;
import com.kwai.opensdk.view.ViewStackContainer;

import java.util.HashMap;
import java.util.Map;

public class KwaiWebViewActivity extends Activity {

    private static final String TAG = "KwaiWebViewActivity";
    /**
     * These request codes select the branch taken in handleUrl; callers pass one through
     * EXTRA_REQUEST_CODE, and the default 0 matches none of them.
     */
    public static final int REQUEST_CODE_LOGIN = 1000;
    public static final int REQUEST_CODE_WX_PAY = 1001;
    public static final int REQUEST_CODE_ALI_PAY = 1002;
    public static final int REQUEST_CODE_USER_CENTER = 1003;

    private WebView webView;
    private TextView rightTv;
    private ImageView redDotIv, backIv;

    private TextView titleTv;
    private ProgressBar progressBar;
    private RelativeLayout titleBar;
    private String url;
    private String title;
    private boolean needShowTitle;

    /**
     * Cleared whenever a navigation is intercepted, so the progress bar stays hidden; set again
     * when a navigation is allowed to load.
     */
    private boolean canShowProgress = true;
    private boolean mIsAllowSSL;
    private int requestCode;

    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_NEED_SHOW_TITLE = "extra_need_show_title";
    public static final String EXTRA_REQUEST_CODE = "extra_request_code";
    public static final String EXTRA_LOAD_URL_METHOD = "extra_load_url_method";
    public static final String EXTRA_POST_PARAM = "extra_post_param";
    public static final int METHOD_LOAD_URL = 0;
    public static final int METHOD_POST_URL = 1;
    /**
     * METHOD_LOAD_URL uses loadUrl and METHOD_POST_URL uses postUrl; any other value loads
     * nothing.
     */
    private int method = METHOD_LOAD_URL;
    private String postExtraParam = "";

    /**
     * Extra request headers, set only for REQUEST_CODE_WX_PAY and reused when handleUrl reloads
     * pay pages itself.
     */
    private Map<String, String> head = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required by
        // Android.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResourceManager.findLayoutByName(this, "activity_kwai_webview"));
        processIntent(getIntent());
        // A missing or empty URL finishes with RESULT_CANCELED before any view is bound, so
        // webView stays null for onDestroy.
        if (TextUtils.isEmpty(url)) {
            closeAct(false);
            return;
        }
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent repeats the full setup: fields are overwritten, views rebound, cookies
        // cleared and the page reloaded.
        processIntent(intent);
        if (TextUtils.isEmpty(url)) {
            closeAct(false);
            return;
        }
        initView();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        webView = (WebView) ResourceManager.findViewByName(this, "webview");
        backIv = (ImageView) ResourceManager.findViewByName(this, "back_iv");
        titleTv = (TextView) ResourceManager.findViewByName(this, "title_tv");
        titleBar = (RelativeLayout) ResourceManager.findViewByName(this, "title_bar");
        progressBar = (ProgressBar) ResourceManager.findViewByName(this, "progressBar");
        rightTv = (TextView) ResourceManager.findViewByName(this, "right_tv");
        redDotIv = (ImageView) ResourceManager.findViewByName(this, "red_dot_iv");
        // Shown before loading starts; onProgressChanged hides it at 100 or when an interception
        // cleared canShowProgress.
        progressBar.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
        }

        if (needShowTitle) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAct(false);
            }
        });
        // Cookies are cleared before the proxy's syncCookie runs, so the synced cookies for this
        // URL are kept rather than wiped.
        removeAllCookie();

        initWebView();

        // Only pay requests get the Referer header; other request codes load without extra
        // headers.
        if (requestCode == REQUEST_CODE_WX_PAY) {
            head = new HashMap<>(1);
            head.put("Referer", "https://mpay.ssl.kuaishou.com");
        } else {
            head = null;
        }
        if (GlobalConfig.getJSBridgeProxy() != null) {
            GlobalConfig.getJSBridgeProxy().syncCookie(url, false);
        }

        if (method == METHOD_LOAD_URL) {
            if (head != null) {
                webView.loadUrl(url, head);
            } else {
                webView.loadUrl(url);
            }
        } else if (method == METHOD_POST_URL) {
            try {
                // If EXTRA_POST_PARAM was absent, postExtraParam is null, and the resulting
                // exception is caught and logged, so no page loads.
                webView.postUrl(url, postExtraParam.getBytes("utf-8"));
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void initWebView() {
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Cache is disabled and cleared, so every load fetches fresh content.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.clearCache(true);
        if (Build.VERSION.SDK_INT >= 21) {
            // Mixed content mode exists only from API 21, hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.setWebViewClient(new ActivityWebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                super.onCloseWindow(window);
                closeAct(false);
            }

            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                super.onReceivedTitle(view, pageTitle);
                if (!TextUtils.isEmpty(pageTitle)) {
                    titleTv.setText(pageTitle);
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (progressBar == null) { //防止空指针出现
                    return;
                }
                // Progress 100 or a suppressed state hides the bar; otherwise the bar shows the
                // current percentage.
                if (newProgress == 100 || !canShowProgress) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                    progressBar.setVisibility(View.VISIBLE);
                }
                super.onProgressChanged(view, newProgress);
            }
        });

        // Remote debugging of page contents is enabled only in debug builds on KitKat or later,
        // where the API exists.
        if (GlobalConfig.isDebug() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * 从intent中解析或者其他需要的参数
     *
     * @param intent
     */
    private void processIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        // Defaults when extras are absent: title null, requestCode 0, title bar shown, and GET
        // loading.
        url = bundle.getString(EXTRA_URL);
        title = bundle.getString(EXTRA_TITLE);
        requestCode = bundle.getInt(EXTRA_REQUEST_CODE, 0);
        needShowTitle = bundle.getBoolean(EXTRA_NEED_SHOW_TITLE, true);
        method = bundle.getInt(EXTRA_LOAD_URL_METHOD, METHOD_LOAD_URL);
        postExtraParam = bundle.getString(EXTRA_POST_PARAM);
    }

    @Override
    public void onBackPressed() {
        // When a proxy exists it takes over back handling completely; otherwise the WebView steps
        // back through its history before the activity closes.
        if (GlobalConfig.getJSBridgeProxy() != null) {
            GlobalConfig.getJSBridgeProxy().onBackPress(webView, this);
        } else {
            if (webView.canGoBack())
                webView.goBack();
            else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            try {
                // The WebView is detached from its parent before being destroyed; an
                // IllegalArgumentException during teardown is swallowed, and the field is cleared
                // either way.
                if (webView.getParent() != null) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }
                webView.clearHistory();
                webView.clearCache(true);
                webView.loadUrl("about:blank");
                webView.freeMemory();
                webView.destroy();
            } catch (IllegalArgumentException ex) {
                //跳出
            }
            webView = null;
            // The proxy is told only when a WebView was created, which happens only after a
            // non-empty URL.
            if (GlobalConfig.getJSBridgeProxy() != null) {
                GlobalConfig.getJSBridgeProxy().onDestory(url);
            }
        }
    }


    /**
     * Routes intercepted navigations to handleUrl. Returning true stops the WebView from loading
     * the URL, and false lets it load.
     */
    class ActivityWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The default request overload delegates to the string overload, so the opposite
            // version checks keep handleUrl from running twice for one navigation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String url = request.getUrl().toString();
                if (handleUrl(view, url)) {
                    return true;
                }
                canShowProgress = true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (handleUrl(view, url)) {
                    return true;
                }
                canShowProgress = true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        /**
         * ssl错误交由系统默认策略处理
         *
         * @param view
         * @param handler
         * @param error
         */
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {//webView ssl问题
            super.onReceivedSslError(view, handler, error);
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The page's own title replaces the intent title whenever it is non-empty.
            String pageTitle = view.getTitle();
            if (!TextUtils.isEmpty(pageTitle)) {
                titleTv.setText(pageTitle);
            }
            if (GlobalConfig.getJSBridgeProxy() != null) {
                GlobalConfig.getJSBridgeProxy().onPageLoaded(view, listener);
            }
        }


        private boolean handleUrl(final WebView view, final String urlString) {
            // In login mode, a URL starting with the login redirect prefix ends the flow: the full
            // URL is returned under "result" with RESULT_OK.
            if (requestCode == REQUEST_CODE_LOGIN && urlString.startsWith(WebUrlBuilder.getLoginRedirectUrl(KwaiWebViewActivity.this))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("result", urlString);
                        // closeAct(true) keeps this result.
                        setResult(Activity.RESULT_OK, intent);
                        closeAct(true);
                    }
                });
                canShowProgress = false;
                return true;
            } else if (requestCode == REQUEST_CODE_WX_PAY) {
                // The pay scheme is opened by an external VIEW intent; if no app handles it, the
                // error is only logged and the page stays.
                if (urlString.startsWith("weixin://wap/pay?")) {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse(urlString));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "pay app not found");
                    }
                } else if (!urlString.startsWith("https://mpay.ssl.kuaishou.com")) {
                    view.loadUrl(urlString, head);
                } else {
                    closeAct(false);
                    return false;
                }
                canShowProgress = false;
                return true;
            } else if (requestCode == REQUEST_CODE_USER_CENTER) {
                if (urlString.startsWith(WebUrlBuilder.getSwitchAccountUrl())) {
                    Intent clickIntent = new Intent();
                    // A LoginView started with code 3001 is pushed onto the current
                    // ViewStackContainer, or onto a new one if none exists.
                    clickIntent.putExtra("EXTRA_CODE", 3001);
                    LoginView loginView = new LoginView(KwaiWebViewActivity.this, clickIntent);
                    ViewStackContainer stackContainer = ViewStackContainer.getCurrent();
                    (stackContainer == null ? ViewStackContainer.create(KwaiWebViewActivity.this) : stackContainer).push(loginView);

                    // The listener removes itself on onFail and onSwitchAccount. A switch with a
                    // non-null token rebuilds the user-center URL, syncs its cookies and reloads
                    // it.
                    KwaiAPIFactory.registerLoginListener(new ILoginListener() {
                        @Override
                        public void onFail(int code, String msg) {
                            KwaiAPIFactory.unRegisterLoginListener(this);
                        }

                        @Override
                        public void onSwitchAccount(GameToken gameToken) {
                            KwaiAPIFactory.unRegisterLoginListener(this);
                            if (gameToken == null) {
                                return;
                            }
                            url = WebUrlBuilder.buildUserCenterUrl(KwaiAPIFactory.getAppId(), gameToken.getGameId(), gameToken.getGameToken(), WebUrlBuilder.formatHasChange(KwaiAPIFactory.getHasChange()));
                            if (GlobalConfig.getJSBridgeProxy() != null) {
                                GlobalConfig.getJSBridgeProxy().syncCookie(url, false);
                            }
                            webView.loadUrl(url);
                        }

                        @Override
                        public void onSuccess(GameToken gameToken) {
                            //ignore
                        }
                    });
                    canShowProgress = false;
                    return true;
                } else if (urlString.startsWith(WebUrlBuilder.getBindUrl())) {
                    KwaiBindView.show(KwaiWebViewActivity.this, null);
                    canShowProgress = false;
                    return true;
                }
            }
            // Any URL not consumed above, for any request code, is offered to the proxy's jsParser
            // together with the page URL; false lets the WebView load it.
            if (GlobalConfig.getJSBridgeProxy() != null) {
                if (GlobalConfig.getJSBridgeProxy().jsParser(webView, listener, KwaiWebViewActivity.this, url, urlString)) {
                    canShowProgress = false;
                    return true;
                }
            }
            return false;
        }
    }

    private WebViewTitleBarListener listener = new WebViewTitleBarListener() {
        @Override
        public void setRightBtnText(String text, View.OnClickListener onClickListener) {
            // An empty text hides the right button, drops its click handler and also hides the red
            // dot.
            if (TextUtils.isEmpty(text)) {
                rightTv.setVisibility(View.GONE);
                rightTv.setOnClickListener(null);
                redDotIv.setVisibility(View.GONE);
            } else {
                rightTv.setVisibility(View.VISIBLE);
                rightTv.setText(text);
                rightTv.setOnClickListener(onClickListener);
            }
        }

        @Override
        public void setRightRedDotVisible(boolean visible) {
            if (visible) {
                redDotIv.setVisibility(View.VISIBLE);
            } else {
                redDotIv.setVisibility(View.GONE);
            }
        }
    };

    private void showSslCheckDialog(Context context, final SslErrorHandler handler) {
        if (mIsAllowSSL) {
            handler.proceed();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResourceManager.getString(context, "kwai_opensdk_ssl_error_tip_tile"));
        builder.setMessage(ResourceManager.getString(context, "kwai_opensdk_ssl_error_tip_content"));
        builder.setPositiveButton(ResourceManager.getString(context, "kwai_opensdk_ssl_error_positive_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsAllowSSL = true;
                handler.proceed();
            }
        });
        builder.setNegativeButton(ResourceManager.getString(context, "kwai_opensdk_ssl_error_negative_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsAllowSSL = false;
                handler.cancel();
            }

        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with request code 2001 and RESULT_OK reloads the current URL. Every result is
        // then forwarded to the proxy.
        if (resultCode == Activity.RESULT_OK && requestCode == 2001) {
            webView.loadUrl(url);
        }

        if (GlobalConfig.getJSBridgeProxy() != null) {
            GlobalConfig.getJSBridgeProxy().onActivityResult(webView, this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (GlobalConfig.getJSBridgeProxy() != null) {
            GlobalConfig.getJSBridgeProxy().onRequestPermissionsResult(webView, this, requestCode, permissions, grantResults);
        }
    }

    private void removeAllCookie() {
        // CookieSyncManager must be created before CookieManager on older API levels. All WebView
        // cookies of the app are removed, not only those for this URL.
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }

    private void closeAct(boolean isOk) {
        // With isOk true, the result set earlier by the caller is kept; otherwise RESULT_CANCELED
        // replaces it.
        if (!isOk) {
            setResult(Activity.RESULT_CANCELED, null);
        }
        finish();
    }
}
