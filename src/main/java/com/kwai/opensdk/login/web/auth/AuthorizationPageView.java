/*
 * Builds a white frame holding a full-size WebView with a close button on top, then reads the
 * intent and writes its cookies. Only after that does it load the page, so the first request
 * already carries the cookies. The WebViewClient checks each navigation for the redirect URL and
 * ends the view with it; every other URL loads normally in the WebView.
 */
package com.kwai.opensdk.login.web.auth;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kwai.opensdk.common.WebUrlBuilder;
import com.kwai.opensdk.view.BaseActivityView;

/**
 * Web page that asks the user to grant the game. It loads "extra_url" with the session cookie of
 * "extra_cookie". When the page reaches the login redirect URL, that URL goes back as "result"
 * with RESULT_OK to the view below, under the request code set on this view. Closing it returns
 * RESULT_CANCELED without data.
 */
public class AuthorizationPageView extends BaseActivityView {
    private final FrameLayout rootView;
    private String url;
    private String cookie;

    public AuthorizationPageView(Activity activity, Intent intent) {
        super(activity, intent);
        rootView = new FrameLayout(activity);
        rootView.setBackgroundColor(Color.WHITE);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
                // A prefix match, so the redirect is caught with any query, e.g. one carrying code
                // or error_code; returning true stops the WebView from loading it.
                if (urlString.startsWith(WebUrlBuilder.getLoginRedirectUrl(getActivity()))) {
                    Intent data = new Intent();
                    // The full URL goes back unparsed; AuthResult reads code, error_code and
                    // error_msg from it.
                    data.putExtra("result", urlString);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    return true;
                }
                return false;
            }
        });
        rootView.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        TextView closeBtn = new TextView(activity);
        closeBtn.setText("\u00D7");
        closeBtn.setTextColor(Color.DKGRAY);
        closeBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        // 12dp in pixels, truncated to int: at density 3 that is 36px left and right and 18px top
        // and bottom.
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        closeBtn.setPadding(padding, padding / 2, padding, padding / 2);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED, null);
                finish();
            }
        });
        // Added after the WebView, so it draws above the page in the top end corner.
        rootView.addView(closeBtn, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // url and cookie must be read here, before the cookie step and loadUrl below use them.
        processIntent(intent);
        if (!TextUtils.isEmpty(cookie)) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // setCookie takes one cookie per call, so "a=1; b=2" is split and trimmed into "a=1"
            // and "b=2" for the page URL.
            for (String part : cookie.split(";")) {
                cookieManager.setCookie(url, part.trim());
            }
        }
        webView.loadUrl(url);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void processIntent(Intent intent) {
        url = intent.getStringExtra("extra_url");
        cookie = intent.getStringExtra("extra_cookie");
    }
}
