/*
 * Full-page web view with an optional title bar, back button, right text button with red dot and a
 * progress bar, which finishes the hosting activity on close. Title, title visibility, load method
 * and POST body are read from the intent extras on attach, then the page loads by GET or POST. It
 * opts into cookie sync, so the base class syncs cookies when it is the only live instance and
 * clears them when the last one goes.
 */
package com.kwai.opensdk.allin.internal.view.webpage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class DefaultWebView extends BaseWebView {

    private WebView webView;
    private ProgressBar progressBar;
    private RelativeLayout titleBar;
    private TextView titleTv;
    private ImageView backIv;
    private TextView rightTv;
    private ImageView redDotIv;
    private boolean needShowTitle;
    private String title;

    // 0: GET, 1: POST
    private int loadUrlMethod;
    /**
     * UTF-8 encoded and sent as the request body when loadUrlMethod is 1.
     */
    private String postParam;


    /**
     * These defaults apply only if no extras exist, since readArguments on attach overwrites them.
     */
    public DefaultWebView(Activity activity, Intent intent) {
        super(activity, intent);
        loadUrlMethod = 0;
        postParam = "";
    }

    @Override
    protected void readArguments(Bundle bundle) {
        if (bundle != null) {
            title = bundle.getString("extra_title");
            // The title bar shows unless the extra is explicitly false.
            needShowTitle = bundle.getBoolean("extra_need_show_title", true);
            // A missing key reads as 0, meaning GET; values other than 0 or 1 load nothing.
            loadUrlMethod = bundle.getInt("extra_load_url_method");
            postParam = bundle.getString("extra_post_param", "");
        }
    }

    @Override
    protected void initViews() {
        webView = findViewById(ResUtil.getId(activity, "webview"));
        backIv = findViewById(ResUtil.getId(activity, "back_iv"));
        titleTv = findViewById(ResUtil.getId(activity, "title_tv"));
        titleBar = findViewById(ResUtil.getId(activity, "title_bar"));
        progressBar = findViewById(ResUtil.getId(activity, "progressBar"));
        rightTv = findViewById(ResUtil.getId(activity, "right_tv"));
        redDotIv = findViewById(ResUtil.getId(activity, "red_dot_iv"));
        // The bar starts visible and is hidden later by the chrome client through hideProgress.
        progressBar.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(title)) {
            titleTv.setText(title);
        }
        if (needShowTitle) {
            titleBar.setVisibility(View.VISIBLE);
        } else {
            titleBar.setVisibility(View.GONE);
        }
        // Back in the title bar goes through the bridge rather than straight to the WebView
        // history.
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void loadContent() {
        if (loadUrlMethod == 0) {
            webView.loadUrl(url);
        } else if (loadUrlMethod == 1) {
            try {
                // Encoding failures are logged and the page is left unloaded.
                webView.postUrl(url, postParam.getBytes("utf-8"));
            } catch (Exception e) {
                Log.e("AllInDefaultWebView", e.toString());
            }
        }
    }

    @Override
    protected void updateProgress(int progress) {
        progressBar.setProgress(progress);
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    protected void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    @Override
    public void setTitle(String title) {
        // Page titles replace the text only while the title bar is shown, so a hidden bar keeps
        // its earlier text.
        if (titleTv != null && titleBar != null
                && titleBar.getVisibility() == VISIBLE)
            titleTv.setText(title);
    }


    @Override
    protected WebViewJsBridgeProxyManager.TitleBarListener getTitleBarListener() {
        return titleBarListener;
    }

    @Override
    public void close() {
        activity.finish();
    }

    @Override
    public boolean needsCookieSync() {
        return true;
    }

    @Override
    protected String getLayoutName() {
        return "allin_default_webview";
    }

    /**
     * This field initializer runs after the base constructor, but the listener is first read in
     * configureWebView on attach, by which time it is set.
     */
    private WebViewJsBridgeProxyManager.TitleBarListener titleBarListener = new WebViewJsBridgeProxyManager.TitleBarListener() {
        @Override
        public void setRightBtnText(String text, View.OnClickListener listener) {
            // Empty text hides both the button and the red dot and drops the click listener.
            if (TextUtils.isEmpty(text)) {
                rightTv.setVisibility(GONE);
                rightTv.setOnClickListener(null);
                redDotIv.setVisibility(GONE);
            } else {
                rightTv.setVisibility(VISIBLE);
                rightTv.setText(text);
                rightTv.setOnClickListener(listener);
            }
        }

        @Override
        public void setRightRedDotVisible(boolean visible) {
            if (visible) {
                redDotIv.setVisibility(VISIBLE);
            } else {
                redDotIv.setVisibility(GONE);
            }
        }
    };


}
