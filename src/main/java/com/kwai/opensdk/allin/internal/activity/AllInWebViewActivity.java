/*
 * Hosts a full-screen web page whose view is chosen from the launching intent, then hands the
 * activity's back, result, permission, configuration and destroy callbacks to that view. A missing
 * bundle or extra counts as 0 and picks the default page; any other value picks the game page.
 * Keyboard visibility changes reach the same view through the resize workaround, so every callback
 * relies on rootView having been set in onCreate.
 */
package com.kwai.opensdk.allin.internal.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.kwai.opensdk.allin.internal.utils.AndroidBug5497Workaround;
import com.kwai.opensdk.allin.internal.view.webpage.BaseWebView;
import com.kwai.opensdk.allin.internal.view.webpage.DefaultWebView;
import com.kwai.opensdk.allin.internal.view.webpage.GameWebView;

public class AllInWebViewActivity extends Activity {

    @SuppressWarnings("unused")
    private static final String TAG = "AllInWebViewActivity";
    private BaseWebView rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView or the framework throws, so this
        // stays above the view setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int gameViewId = 0;
        if (getIntent() != null && getIntent().getExtras() != null)
            gameViewId = getIntent().getExtras().getInt("game_webview_id");

        if (gameViewId == 0){
            rootView = new DefaultWebView(this, getIntent());
        } else {
            rootView = new GameWebView(this, getIntent());
        }

        setContentView(rootView ,new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        AndroidBug5497Workaround.assistActivity(this, new AndroidBug5497Workaround.KeyBoardVisibleListener() {

            @Override
            public void onChange(boolean isVisible) {
                rootView.onKeyboardVisibilityChanged(isVisible);
            }
        });
    }

    /**
     * super is not called, so back never finishes the activity by itself; the web view's goBack
     * decides what happens.
     */
    @Override
    public void onBackPressed() {
        rootView.goBack();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rootView.destroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        rootView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        rootView.onRequestPermissionsResult(requestCode, permissions,grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        rootView.onConfigurationChanged(newConfig);
    }
}
