package com.kwai.game.allinplugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.listener.AllInSchemeListener;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * scheme跳转扩展
 */
public class AllInSchemeClientExt {
    /**
     * Written by init and read by parseScheme from lifecycle callbacks; a copy-on-write list lets
     * reads go on while entries are added. Entries are matched as exact, case-sensitive strings.
     */
    private static CopyOnWriteArrayList<String> sSchemeList = new CopyOnWriteArrayList<>();
    private static AllInSchemeListener schemeListener;
    private static ActivityLifeCycleListener activityLifeCycleListener = new ActivityLifeCycleListenerImpl() {
        @Override
        public void onNewIntent(Activity activity, Intent intent) {
            // super runs first, then the intent is parsed; this is how intents for an already
            // running activity reach the scheme listener.
            super.onNewIntent(activity, intent);
            parseScheme(intent);
        }
    };

    private AllInSchemeClientExt() {

    }

    /**
     * 初始化Scheme
     *
     * @param schemeList     scheme列表（scheme + host   eg: allin://allin）
     * @param schemeListener scheme启动回调
     */
    public static void init(List<String> schemeList, AllInSchemeListener schemeListener) {
        if (schemeList != null && schemeList.size() > 0) {
            // Entries are appended and never cleared, so calling init again adds to the earlier
            // list.
            sSchemeList.addAll(schemeList);
        }
        AllInSchemeClientExt.schemeListener = schemeListener;

        // 通过 ActivityLifeCycleListener 监听新的 intent 并解析 scheme
        GlobalData.addActivityLifeCycleListener(activityLifeCycleListener);
    }

    /**
     * 解析scheme
     *
     * @param intent intent
     */
    public static void parseScheme(Intent intent) {
        // Intents that arrive before init has set a listener are dropped silently.
        if (intent == null || intent.getData() == null || schemeListener == null) {
            return;
        }

        try {
            Uri data = intent.getData();
            String scheme = data.getScheme();
            String host = data.getHost();
            // An empty path becomes "/", so the listener never receives an empty path.
            String path = TextUtils.isEmpty(data.getPath()) ? "/" : data.getPath();
            String schemeHost = scheme + "://" + host;
            if (!sSchemeList.contains(schemeHost)) {
                return;
            }

            Set<String> queryParameterNames = data.getQueryParameterNames();
            // A matching URI with no query string is ignored entirely, so the listener never fires
            // with an empty map.
            if (queryParameterNames == null || queryParameterNames.size() <= 0) {
                return;
            }

            Map<String, String> parameters = new HashMap<>();
            for (String parameterName : queryParameterNames) {
                if (TextUtils.isEmpty(parameterName)) {
                    continue;
                }
                // getQueryParameter returns the decoded first value, so a repeated name like
                // ?a=1&a=2 yields "1".
                parameters.put(parameterName, data.getQueryParameter(parameterName));
            }

            schemeListener.onResult(parameters, path, schemeHost);
        } catch (Throwable e) {
            // Any failure while parsing only prints a trace, and the listener is not called.
            e.printStackTrace();
        }
    }
}
