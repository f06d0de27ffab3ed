/*
 * WebViewClient that puts each navigation through a deny check and the JS bridge, and reports page
 * start and finish back to the owning BaseWebView. A URL denied by the WebViewManager callback for
 * the container's id is dropped; one taken by the bridge's iFrameJSParser is not loaded and turns
 * off the loading bar. Only one of the two shouldOverrideUrlLoading overloads acts, chosen by API
 * level. SSL errors are put to the user in a dialog.
 */
package com.kwai.opensdk.allin.internal.view.webpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.manager.WebViewManager;
import com.kwai.opensdk.allin.internal.utils.ResUtil;

public class JsBridgeWebViewClient extends WebViewClient {

    private WebViewJsBridgeProxyManager jsBridgeProxy;
    private WebViewJsBridgeProxyManager.TitleBarListener titleBarListener;
    private Activity activity;
    private BaseWebView baseWebView;
    /**
     * The container's start URL, passed to the bridge as the base alongside each navigated URL.
     */
    private String url;

    public JsBridgeWebViewClient(Activity activity, WebViewJsBridgeProxyManager jsBridgeProxy, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, BaseWebView baseWebView, String url) {
        this.activity = activity;
        this.jsBridgeProxy = jsBridgeProxy;
        this.titleBarListener = titleBarListener;
        this.baseWebView = baseWebView;
        this.url = url;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // From API 24 this overload does the work; super then forwards to the String overload,
        // whose API check keeps the URL from being handled twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Returning true stops the WebView from loading a denied URL.
            if (isDenied(request.getUrl().toString())) return true;
            if (jsBridgeProxy != null && jsBridgeProxy.iFrameJSParser(view, titleBarListener, activity, url, request.getUrl().toString())) {
                if (baseWebView != null) baseWebView.setCanShowLoadingView(false);
                return true;
            }
            // An ordinary load turns the loading bar back on after an earlier takeover turned it
            // off.
            if (baseWebView != null) baseWebView.setCanShowLoadingView(true);
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Below API 24 only this overload acts, with the same steps as the request overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (isDenied(url)) return true;
            if (jsBridgeProxy != null && jsBridgeProxy.iFrameJSParser(view, titleBarListener, activity, this.url, url)) {
                if (baseWebView != null) baseWebView.setCanShowLoadingView(false);
                return true;
            }
            if (baseWebView != null) baseWebView.setCanShowLoadingView(true);
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * False when there is no container or no manager registered for its id; otherwise the
     * manager's callback decides.
     */
    private boolean isDenied(String url) {
        WebViewManager manager = baseWebView == null ? null : WebViewManager.getById(baseWebView.getWebViewId());
        return manager != null && manager.getCallback().shouldDenyRequest(url);
    }

    @Override
    public void onReceivedSslError(WebView webView, final SslErrorHandler sslHandler, SslError sslError) {
        try {
            // If the dialog cannot be shown, the load is cancelled.
            showSslDialog(webView.getContext(), sslHandler);
        } catch (Exception exception) {
            exception.printStackTrace();
            sslHandler.cancel();
        }
    }

    /**
     * The user's choice decides: the positive button proceeds with the load and the negative one
     * cancels it.
     */
    private void showSslDialog(Context context, final SslErrorHandler sslHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResUtil.getString(context, "kwai_opensdk_ssl_error_tip_tile"));
        builder.setMessage(ResUtil.getString(context, "kwai_opensdk_ssl_error_tip_content"));
        builder.setPositiveButton(ResUtil.getString(context, "kwai_opensdk_ssl_error_positive_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sslHandler.proceed();

            }
        });
        builder.setNegativeButton(ResUtil.getString(context, "kwai_opensdk_ssl_error_negative_text"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sslHandler.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The document title is set again once loading finishes, besides the chrome client's
        // onReceivedTitle.
        String title = view.getTitle();
        if (!TextUtils.isEmpty(title) && baseWebView != null) {
            baseWebView.setTitle(title);
        }
        // The bridge gets the loaded page and the title-bar listener before the container's finish
        // callback fires.
        jsBridgeProxy.onPageLoaded(view, titleBarListener);
        if (baseWebView != null) {
            baseWebView.onPageLoadFinished();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Notifies the container so the manager callback for its id hears of the start.
        super.onPageStarted(view, url, favicon);
        if (baseWebView != null) {
            baseWebView.onPageLoadStarted();
        }
    }

}
