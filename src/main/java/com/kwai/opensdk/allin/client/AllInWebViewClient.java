/*
 * Plain holder of one web view's activity, config and listeners, with public fields the game sets
 * directly; sGameSchemes is shared by every web view.
 */
package com.kwai.opensdk.allin.client;

import android.app.Activity;

import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.client.model.AllInWebViewConfig;

import java.util.List;
import java.util.Map;

/**
 * The game's handle for one web view, handed to WebViewManager.
 */
public class AllInWebViewClient {

    /**
     * App schemes, besides the SDK's own, that pages may open in other apps.
     */
    public static List<String> sGameSchemes;

    /**
     * The activity the web view is shown from.
     */
    public Activity activity;
    public AllInWebViewConfig config;
    public AllInWebViewListener webViewListener;
    /**
     * Extra JS interfaces for the page: interface name to the game's listener.
     */
    public Map<String, AllInWebViewListener> bridgeMap;
}
