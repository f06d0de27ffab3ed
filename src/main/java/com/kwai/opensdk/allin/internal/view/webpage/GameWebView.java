/*
 * Runs a full-screen in-game browser page on top of BaseWebView. It reads display flags from the
 * launch bundle, binds the layout's title bar, progress bar, web view and bottom toolbar, and
 * wires up the back, forward, reload, share and return-to-game buttons. Navigation buttons disable
 * themselves on click, and onPageLoadFinished re-enables them from the WebView's history, so a
 * click cannot be repeated while a page loads. The hideToolbar flag is shared by the orientation,
 * visibility and keyboard handlers, and each of them decides bar visibility from it. A layout
 * listener respaces the toolbar buttons whenever the toolbar width changes.
 */
package com.kwai.opensdk.allin.internal.view.webpage;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kwai.opensdk.allin.client.enums.AllInWebViewOrientation;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.manager.WebViewManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;
import com.kwai.opensdk.allin.internal.view.share.ShareDialog;
import com.kwai.opensdk.allin.internal.view.share.ShareListener;

public class GameWebView extends BaseWebView {

    private WebView       webView;
    private ProgressBar   progressBar;
    private LinearLayout  bottomBar;
    private LinearLayout  backArea;
    private LinearLayout  forwardArea;
    private LinearLayout  reloadArea;
    private LinearLayout  shareArea;
    private LinearLayout  backGameArea;
    private RelativeLayout toolbarArea;
    private RelativeLayout titleBarArea;
    private TextView      titleText;
    private ImageView     shareTitleBarIcon;

    /**
     * When true, updateLayoutForOrientation and onKeyboardVisibilityChanged leave bar visibility
     * alone; onVisibilityChanged rewrites it at runtime.
     */
    private boolean hideToolbar;
    private boolean hideProgress;
    /**
     * Encoded share choices that ShareDialog.toOptionList expands; a null or empty list hides both
     * share entry points.
     */
    private int     shareOptions;

    private AllInWebViewOrientation webViewOrientation;
    /**
     * Toolbar width the buttons were last spaced for; it starts at 0, so the first positive
     * measured width always triggers spacing.
     */
    private int lastToolbarWidth;

    public GameWebView(Activity activity, Intent intent) {
        super(activity, intent);
    }

    @Override
    protected String getLayoutName() {
        return "allin_game_webview";
    }

    @Override
    protected void readArguments(Bundle arguments) {
        // With a null bundle every flag keeps its default: false, 0 and a null orientation;
        // missing keys also read as false or 0.
        if (arguments != null) {
            hideToolbar = arguments.getBoolean("hide_toolbar");
            hideProgress = arguments.getBoolean("hide_progress");

            shareOptions = arguments.getInt("share_options");
            webViewOrientation = AllInWebViewOrientation.valueInstance(arguments.getInt("orientation"));

        }
    }

    @Override
    protected void initViews() {
        titleBarArea = (RelativeLayout) findViewById(ResUtil.getId(activity, "titleBarArea"));
        titleText = (TextView) findViewById(ResUtil.getId(activity, "title_tv"));
        shareTitleBarIcon = (ImageView) findViewById(ResUtil.getId(activity, "share_title_bar_iv"));
        progressBar = (ProgressBar) findViewById(ResUtil.getId(activity, "progressBar"));
        webView = (WebView) findViewById(ResUtil.getId(activity, "webview"));
        backArea = (LinearLayout) findViewById(ResUtil.getId(activity, "backArea"));
        forwardArea = (LinearLayout) findViewById(ResUtil.getId(activity, "forwardArea"));
        reloadArea = (LinearLayout) findViewById(ResUtil.getId(activity, "reloadArea"));
        shareArea = (LinearLayout) findViewById(ResUtil.getId(activity, "shareArea"));
        backGameArea = (LinearLayout) findViewById(ResUtil.getId(activity, "backgame"));
        bottomBar = (LinearLayout) findViewById(ResUtil.getId(activity, "bottomBar"));
        toolbarArea = (RelativeLayout) findViewById(ResUtil.getId(activity, "toolbar_area"));

        // initViews depends on the flags that readArguments has already stored, such as
        // hideProgress here and hideToolbar below.
        progressBar.setVisibility(hideProgress ? View.GONE : View.VISIBLE);

        setWebViewOrientation(webViewOrientation);

        if (hideToolbar) {
            // Hides both bars and keeps hideToolbar true, so the later updateLayoutForOrientation
            // call returns early instead of showing them again.
            onVisibilityChanged(false);
        }

        backArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until onPageLoadFinished recomputes it from history;
                // when there is nothing to go back to, the click does nothing.
                if (webView.canGoBack()) {
                    backArea.setEnabled(false);
                    webView.goBack();
                }
            }
        });
        forwardArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    forwardArea.setEnabled(false);
                    webView.goForward();
                }
            }
        });
        reloadArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload is always allowed and stays disabled until the reloaded page finishes.
                reloadArea.setEnabled(false);
                webView.reload();
            }
        });
        backGameArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the activity first, then reports the closure.
                close();
                onClosed();
            }
        });
        // Both share entry points build a fresh dialog on each click and pass the chosen option to
        // the callback of the WebViewManager registered under webViewId; if no manager is found,
        // the choice is dropped.
        if (ShareDialog.toOptionList(shareOptions) != null && ShareDialog.toOptionList(shareOptions).size() > 0) {
            shareArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareDialog shareDialog = new ShareDialog(activity, shareOptions, new ShareListener() {
                        @Override
                        public void onShare(AllInWebViewShareOption option) {
                            WebViewManager webViewManager = WebViewManager.getById(webViewId);
                            if (webViewManager != null) {
                                webViewManager.getCallback().onShareOption(option);
                            }

                        }
                    });
                    shareDialog.show();

                }
            });


            shareTitleBarIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareDialog shareDialog = new ShareDialog(activity, shareOptions, new ShareListener() {
                        @Override
                        public void onShare(AllInWebViewShareOption option) {
                            WebViewManager webViewManager = WebViewManager.getById(webViewId);
                            if (webViewManager != null) {
                                webViewManager.getCallback().onShareOption(option);
                            }

                        }
                    });
                    shareDialog.show();
                }
            });
        } else {
            shareArea.setVisibility(View.GONE);
            shareTitleBarIcon.setVisibility(View.GONE);
        }

        // History is empty before the first load, so back and forward start disabled.
        backArea.setEnabled(false);
        forwardArea.setEnabled(false);

        updateLayoutForOrientation();
        // Layout passes run often, but alignNavButtons skips any pass where the toolbar width is
        // unchanged.
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                alignNavButtons();
            }
        });
    }


    @Override
    public WebView getWebView() {
        return webView;
    }

    @Override
    protected void loadContent() {
        // Reload stays disabled until onPageLoadFinished runs for this load.
        reloadArea.setEnabled(false);

        // If the bridge proxy's iFrameJSParser returns false, the URL is loaded directly into the
        // WebView.
        if (!jsBridgeProxy.iFrameJSParser(getWebView(), getTitleBarListener(), activity, url, url)) {
            webView.loadUrl(url);
        }

    }

    @Override
    protected void updateProgress(int progress) {
        // Once progress is hidden by the flag, no update ever shows the bar; otherwise every
        // update re-shows it until hideProgress() runs.
        if (hideProgress) {
            return;
        }
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(String title) {
        // Before initViews both views are null, so a title set that early is ignored.
        if (titleText != null && titleBarArea != null) {
            titleText.setText(title);
        }
    }

    @Override
    protected WebViewJsBridgeProxyManager.TitleBarListener getTitleBarListener() {
        // Requests for a right button and a red dot are accepted but have no effect on this page.
        return new WebViewJsBridgeProxyManager.TitleBarListener() {
            @Override
            public void setRightBtnText(String btnText, View.OnClickListener clickListener) {

            }

            @Override
            public void setRightRedDotVisible(boolean visible) {

            }

        };
    }

    private void updateLayoutForOrientation() {
        if (hideToolbar) {
            return;
        }
        // Landscape hides the title bar, so the share icon moves into the toolbar when options
        // exist. Portrait shows the title bar with its own share icon and hides the toolbar share
        // button. The bottom bar is visible in both cases.
        if (activity.getResources() != null && activity.getResources().getConfiguration() != null
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            titleBarArea.setVisibility(View.GONE);
            if (ShareDialog.toOptionList(shareOptions) != null && ShareDialog.toOptionList(shareOptions).size() > 0) {
                shareArea.setVisibility(View.VISIBLE);
            } else {
                shareArea.setVisibility(View.GONE);
            }
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            titleBarArea.setVisibility(View.VISIBLE);
            shareArea.setVisibility(View.GONE);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onVisibilityChanged(final boolean visible) {
        // The flag is updated at once, while the view changes go through ThreadUtil.executeUI.
        hideToolbar = !visible;
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // This uses the base class's orientation field; outside portrait the title bar
                // stays hidden even when visible is true.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    titleBarArea.setVisibility(visible ? View.VISIBLE : View.GONE);
                } else {
                    titleBarArea.setVisibility(View.GONE);
                }

                bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });

    }

    @Override
    public void setWebViewOrientation(AllInWebViewOrientation orientation) {
        // The value is cached here before the base class applies it.
        webViewOrientation = orientation;
        super.setWebViewOrientation(orientation);
    }

    @Override
    public void goBack() {
        close();
        onClosed();
    }

    @Override
    public void onPageLoadFinished() {
        super.onPageLoadFinished();

        // Each finished load re-syncs all three navigation buttons with the WebView's current
        // history.
        reloadArea.setEnabled(true);

        if (webView.canGoBack()) {
            backArea.setEnabled(true);
        } else {
            backArea.setEnabled(false);
        }

        if (webView.canGoForward()) {
            forwardArea.setEnabled(true);
        } else {
            forwardArea.setEnabled(false);
        }

    }

    @Override
    public void close() {
        // Closing this page means finishing the hosting activity.
        activity.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // After a rotation, the title bar and share placement are recomputed for the new
        // orientation.
        updateLayoutForOrientation();
    }

    private void alignNavButtons() {
        // Width is 0 before the first measure, and spacing against it would give negative margins.
        if (toolbarArea.getWidth() <= 0) {
            return;
        }
        // setLayoutParams below triggers another layout pass, and this check stops that pass from
        // recomputing the same spacing.
        if (lastToolbarWidth == toolbarArea.getWidth()) {
            return;
        }

        // The width is recorded before the posted runnable runs, so repeated layout passes at this
        // width are skipped even while the update is pending.
        lastToolbarWidth = toolbarArea.getWidth();
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // Spread the toolbar buttons evenly over the toolbar width
                int shareAreaWidth = shareArea.getVisibility() == View.VISIBLE ? shareArea.getWidth() : 0;

                // Free width is divided by the number of gaps, with the remainder dropped. For
                // example, a 1080 toolbar with back, forward, reload and share at 120 each gives
                // (1080-480)/4 = 150; without share it gives (1080-360)/3 = 240.
                int item_margin = (toolbarArea.getWidth() - backArea.getWidth() - forwardArea.getWidth() - reloadArea.getWidth() - shareAreaWidth) / (shareArea.getVisibility() == View.VISIBLE ? 4 : 3);

                RelativeLayout.LayoutParams forwardAreaLayoutParams = (RelativeLayout.LayoutParams) forwardArea.getLayoutParams();
                forwardAreaLayoutParams.leftMargin = item_margin;
                // Each button is chained RIGHT_OF the previous one, with the gap as its left
                // margin; backArea keeps its layout position as the anchor.
                forwardAreaLayoutParams.addRule(RelativeLayout.RIGHT_OF, backArea.getId());
                forwardArea.setLayoutParams(forwardAreaLayoutParams);

                RelativeLayout.LayoutParams reloadAreaLayoutParams = (RelativeLayout.LayoutParams) reloadArea.getLayoutParams();
                reloadAreaLayoutParams.leftMargin = item_margin;
                reloadAreaLayoutParams.addRule(RelativeLayout.RIGHT_OF, forwardArea.getId());
                reloadArea.setLayoutParams(reloadAreaLayoutParams);

                if (shareArea.getVisibility() == View.VISIBLE) {
                    RelativeLayout.LayoutParams shareAreaLayoutParams = (RelativeLayout.LayoutParams) shareArea.getLayoutParams();
                    shareAreaLayoutParams.leftMargin = item_margin;
                    shareAreaLayoutParams.addRule(RelativeLayout.RIGHT_OF, reloadArea.getId());
                    shareArea.setLayoutParams(shareAreaLayoutParams);
                }
            }
        });
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
        // While the keyboard shows, the bottom bar is hidden to free space; this is skipped when
        // the toolbar is hidden.
        super.onKeyboardVisibilityChanged(keyboardVisible);
        if (hideToolbar) {
            return;
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
        }
    }
    @Override
    public boolean needsCookieSync() {
        // This page reports that it needs no cookie sync.
        return false;
    }
}
