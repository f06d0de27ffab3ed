package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Toast;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.task.UserCenterTask;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;
import com.kwai.opensdk.allin.internal.utils.ResUtil;
import com.kwai.opensdk.allin.internal.view.web.bridge.ActivityJsInterface;
import com.kwai.opensdk.allin.internal.view.web.bridge.ClientJsInterface;
import com.kwai.opensdk.allin.internal.view.web.bridge.GameListenerJsInterface;
import com.kwai.opensdk.allin.internal.view.web.bridge.JsBridge;
import com.kwai.opensdk.allin.internal.view.web.bridge.JsBridgeAppInfo;
import com.kwai.opensdk.allin.internal.view.web.bridge.JsBridgeClipboard;
import com.kwai.opensdk.allin.internal.view.web.bridge.JsBridgeCookie;
import com.kwai.opensdk.allin.internal.view.web.bridge.JsBridgeDownload;
import com.kwai.opensdk.allin.internal.view.web.bridge.JsBridgeLogin;
import com.kwai.opensdk.allin.internal.view.web.bridge.JsBridgeNavigation;
import com.kwai.opensdk.allin.internal.view.web.bridge.JsBridgePay;
import com.kwai.opensdk.allin.internal.view.web.bridge.JsBridgeShare;
import com.kwai.opensdk.allin.internal.view.web.bridge.JsBridgeSystemInfo;
import com.kwai.opensdk.allin.internal.view.web.bridge.JsBridgeToast;
import com.kwai.opensdk.allin.internal.view.web.bridge.JsBridgeWebPage;
import com.kwai.opensdk.allin.internal.view.web.bridge.UtilJsInterface;
import com.kwai.opensdk.common.globalconfig.JSBridgeProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * 负责管理webview的提供的javascript接口
 * 负责解析webview的javascript调用
 */
public class WebViewJsBridgeProxyManager implements JSBridgeProxy {

    private static final String TAG = "WebViewJsBridgeProxyMan";

    private static Map<String, JsBridge> sIFrameJsBridges = new HashMap();

    /**
     * Schemes opened with an external ACTION_VIEW intent even when no game schemes are configured.
     */
    private static List<String> sDefaultSupportScheme = new ArrayList<>();

    static {

        JsBridge iFrameAppInfo = new JsBridgeAppInfo();
        sIFrameJsBridges.put(iFrameAppInfo.getName(), iFrameAppInfo);

        JsBridge iFrameNavigate = new JsBridgeNavigation();
        sIFrameJsBridges.put(iFrameNavigate.getName(), iFrameNavigate);

        JsBridge iFrameShare = new JsBridgeShare();
        sIFrameJsBridges.put(iFrameShare.getName(), iFrameShare);

        JsBridge iFramePay = new JsBridgePay();
        sIFrameJsBridges.put(iFramePay.getName(), iFramePay);

        JsBridge iFrameLogin = new JsBridgeLogin();
        sIFrameJsBridges.put(iFrameLogin.getName(), iFrameLogin);

        JsBridge iFrameToast = new JsBridgeToast();
        sIFrameJsBridges.put(iFrameToast.getName(), iFrameToast);

        JsBridge iFrameClipboard = new JsBridgeClipboard();
        sIFrameJsBridges.put(iFrameClipboard.getName(), iFrameClipboard);

        JsBridge iFrameWebPage = new JsBridgeWebPage();
        sIFrameJsBridges.put(iFrameWebPage.getName(), iFrameWebPage);

        JsBridge iFrameDownload = new JsBridgeDownload();
        sIFrameJsBridges.put(iFrameDownload.getName(), iFrameDownload);

        JsBridge iFrameCookie = new JsBridgeCookie();
        sIFrameJsBridges.put(iFrameCookie.getName(), iFrameCookie);

        JsBridge iFrameSystemInfo = new JsBridgeSystemInfo();
        sIFrameJsBridges.put(iFrameSystemInfo.getName(), iFrameSystemInfo);
        // 默认支持的scheme：kwai， 微信, ksnebula
        sDefaultSupportScheme.add("kwai");
        sDefaultSupportScheme.add("weixin");
        sDefaultSupportScheme.add("ksnebula");
    }

    /**
     * Lets callers add or replace bridges by name. A bridge whose name matches a built-in one
     * overrides it for every WebView.
     */
    public static void registerIFrameJSBridge(List<JsBridge> bridges) {
        if (bridges == null || bridges.size() < 0) {
            return;
        }

        for (JsBridge bridge : bridges) {
            sIFrameJsBridges.put(bridge.getName(), bridge);
        }
    }

    /**
     * Does nothing at all when no WebViewManager exists for webviewId. Otherwise it exposes one
     * GameListenerJsInterface per registered listener, each under its own getName(), then the
     * three fixed interfaces.
     */
    public void addJavaInterface(Activity context, String url, WebView webView, int webviewId) {

        WebViewManager webViewManager = WebViewManager.getById(webviewId);

        if (webViewManager == null) {
            return;
        }
        Map<String, AllInWebViewListener> bridges = webViewManager.getBridgeMap();

        if (bridges != null && bridges.size() > 0) {
            Iterator<Map.Entry<String, AllInWebViewListener>> iterator = bridges.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, AllInWebViewListener> entry = iterator.next();

                GameListenerJsInterface gameListenerJsInterface = new GameListenerJsInterface(url, webviewId, entry.getKey(), entry.getValue());

                webView.addJavascriptInterface(gameListenerJsInterface, gameListenerJsInterface.getName());
            }
        }


        // The fixed interfaces are added on every call whether or not any game listeners exist.
        ActivityJsInterface activityJsInterface = new ActivityJsInterface(context, url, webviewId);
        webView.addJavascriptInterface(
                activityJsInterface,
                activityJsInterface.getName()
        );

        ClientJsInterface clientJsInterface = new ClientJsInterface(url, webviewId);
        webView.addJavascriptInterface(
                clientJsInterface,
                clientJsInterface.getName()
        );

        UtilJsInterface utilJsInterface = new UtilJsInterface(url, webviewId);
        webView.addJavascriptInterface(
                utilJsInterface,
                utilJsInterface.getName()
        );
    }

    /**
     * JS桥
     */
    public boolean jsParser(WebView webView, TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url) {
        // A true return means the URL was consumed here and the WebView should not load it.
        return iFrameJSParser(webView, titleBarListener, activity, canonicalUrl, url);
    }

    /**
     * 解析iframe桥的调用，以及打开支持的外部scheme
     */
    public boolean iFrameJSParser(WebView webView, TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url) {
        Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        // A URL missing either a scheme or an authority, such as a bare relative path, is never
        // handled here.
        if (!TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(authority)) {
            // url = jsbridge://toast/show
            // authority = toast
            if (scheme.equals("http") || scheme.equals("https")) {
                // Ordinary web links are left for the WebView to load itself.
                return false;
            } else if (scheme.equals("jsbridge")) {
                // 防止外部发起的js桥调用
                if(!isValidDomain(canonicalUrl)) {
                    return false;
                }
                JsBridge jsBridge = sIFrameJsBridges.get(authority);
                if (jsBridge != null) {
                    jsBridge.handle(webView, titleBarListener, activity, canonicalUrl, url, uri);
                    return true;
                }
            } else if ((AllInWebViewClient.sGameSchemes != null && AllInWebViewClient.sGameSchemes.contains(scheme)) || (sDefaultSupportScheme.contains(scheme))) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Throwable e) {
                    Flog.e(TAG, e.getMessage());
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Every registered bridge sees every result, so each bridge must filter by requestCode itself.
     */
    public void onActivityResult(WebView webView, Activity activity, int requestCode, int resultCode, Intent data) {
        Iterator<Map.Entry<String, JsBridge>> iterator = sIFrameJsBridges.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JsBridge> entry = iterator.next();
            entry.getValue().onActivityResult(webView, activity, requestCode, resultCode, data);
        }

    }

    public void onRequestPermissionsResult(WebView webView, final Activity activity, int requestCode, String[] permissions, int[] grantResults) {

        // A denied or cancelled storage request (an empty grantResults array counts as denied)
        // shows a toast. The same result is still passed to listeners and bridges below.
        if (requestCode == PermissionUtil.PermissionType.READ_WRITE_EXTERNAL_STORAGE.getRequestCode()) {
            if (grantResults == null || grantResults.length <= 0
                    || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(activity,
                        activity.getResources().getString(ResUtil.getString(activity, "allin_no_storage_permission")),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // Global lifecycle listeners are notified before the bridges. This includes the listener
        // TaskDespatchManager adds, which forwards the result to its tasks.
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }

        Iterator<Map.Entry<String, JsBridge>> iterator = sIFrameJsBridges.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, JsBridge> entry = iterator.next();
            entry.getValue().onRequestPermissionsResult(webView, activity, requestCode, permissions, grantResults);
        }

    }

    /**
     * The reference is checked both before posting and again on the UI thread, because the WebView
     * may be collected in between. Example: jsName "onShare" with an empty param runs
     * "javascript:onShare({})". Before KitKat the script goes through loadUrl and the callback is
     * never invoked.
     */
    private void evaluateJavascript(final WeakReference<WebView> webViewRef, final String jsName, final JSONObject param, final ValueCallback<String> callback) {

        if (webViewRef == null || webViewRef.get() == null) {
            return;
        }

        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                if (webViewRef == null || webViewRef.get() == null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webViewRef.get().evaluateJavascript("javascript:" + jsName + "(" + param.toString() + ")", callback);
                } else {
                    webViewRef.get().loadUrl("javascript:" + jsName + "(" + param.toString() + ");");
                }
            }
        });
    }

    /**
     * 关闭反馈或用户中心页面时，重置用户中心任务
     */
    public void onDestory(String url) {
        // Only closing the feedback page or the user-center page resets a task, and only the first
        // UserCenterTask found is reset.
        if (Constant.getUserFeedBackUrl().equals(url) || Constant.getKsUserCenterUrl().equals(url)) {
            CopyOnWriteArrayList<TaskDespatchManager.Task> tasks = TaskDespatchManager.getTasks();
            Iterator<TaskDespatchManager.Task> iterator = tasks.iterator();

            while (iterator.hasNext()) {
                TaskDespatchManager.Task task = iterator.next();
                if (task instanceof UserCenterTask) {
                    ((UserCenterTask) task).reset();
                    return;
                }
            }

        }
    }

    public void syncCookie(String url, boolean clearSessionCookie) {
        // Cookies carrying the game token are written only for URLs whose host passes
        // isValidDomain.
        if(!isValidDomain(url)) {
            return ;
        }
        try {
            // 创建存放cookie的管理器
            CookieSyncManager.createInstance(GlobalData.getContext());
            CookieManager cookieManager = CookieManager.getInstance();

            // 设置可接收cookie
            cookieManager.setAcceptCookie(true);

            // 需要时清除所有cookie
            if (clearSessionCookie) {
                // 实名认证页面不清理cookie
                if(!url.contains("realName/identification")) {
                    //移除所有session cookie
                    cookieManager.removeSessionCookie();
                    //移除所有cookie
                    cookieManager.removeAllCookie();
                }
            }
            String gameId = AllInSDKClient.getGameId();
            String gameToken = AllInSDKClient.getGameToken();
            String appId = DataUtil.getAppId();

            // url参数中的game_id、game_token优先于当前登录信息
            Uri urlObj = Uri.parse(url);
            // Example: a URL with ?game_id=abc and no game_token keeps the signed-in token but
            // uses game_id "abc".
            String gameIdInParams = urlObj.getQueryParameter("game_id");
            String gameTokenInParams = urlObj.getQueryParameter("game_token");

            if (!TextUtils.isEmpty(gameIdInParams)) {
                gameId = gameIdInParams;
            }
            if (!TextUtils.isEmpty(gameTokenInParams)) {
                gameToken = gameTokenInParams;
            }

            // 写入url域的cookie
            cookieManager.setCookie(url, "game_id=" + gameId);
            cookieManager.setCookie(url, "game_token=" + gameToken);
            cookieManager.setCookie(url, "app_id=" + appId);

            // 再写入url所属主域的cookie
            String host = urlObj.getHost();
            String endHost = ".kuaishou.com";
            if (!host.endsWith(endHost)) {
                if (host.endsWith(".gifshow.com")) {
                    endHost = ".gifshow.com";
                } else {
                    endHost = ".kuaishoupay.com";
                }
            }
            cookieManager.setCookie(endHost, "game_id=" + gameId);
            cookieManager.setCookie(endHost, "game_token=" + gameToken);
            cookieManager.setCookie(endHost, "app_id=" + appId);

            //立即同步cookie
            CookieSyncManager.getInstance().sync();

        } catch (Exception e) {
            Flog.e("syncCookie", e.toString());
        }

    }

    /**
     * Only the host is tested, and it must end with one of the three suffixes including the
     * leading dot. A host equal to a suffix without its dot, or one that only contains the text
     * elsewhere, is rejected. An empty URL or a URL with no host returns false.
     */
    public static boolean isValidDomain(String url) {
        if(TextUtils.isEmpty(url)) {
            return false;
        }
        Uri urlObj = Uri.parse(url);
        String domain = urlObj.getHost();
        if(TextUtils.isEmpty(domain)) {
            return false;
        }
        return domain.endsWith(".kuaishou.com") || domain.endsWith(".gifshow.com") || domain.endsWith(".kuaishoupay.com");
    }

    /**
     * 页面返回，如果有回退栈，返回上一页，否则关闭activity
     */
    public void onBackPress(final WebView webView, final Activity activity) {

        // Plain back behaviour: go back one page in the history, or close the activity when there
        // is nothing left.
        final Runnable finishCloseRunable = new Runnable() {
            @Override
            public void run() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    activity.finish();
                }
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The page may define goBackFlag() to ask that back return to the first page in the
            // history instead of one step back.
            webView.evaluateJavascript("javascript:goBackFlag()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    boolean flag;
                    // A missing or undefined goBackFlag yields "null", which counts as false.
                    if (TextUtils.isEmpty(value) || value.equals("null")) {
                        flag = false;
                    } else {
                        try {
                            // The callback value is JSON-encoded, so a JS function that returns
                            // the string {"flag":true} arrives wrapped in quotes with escaped
                            // inner quotes. Cutting the first and last characters and removing
                            // every backslash restores {"flag":true} before parsing.
                            value = value.substring(1, value.length() - 1).replace("\\", "");
                            JSONObject o = new JSONObject(value);
                            flag = o.optBoolean("flag");
                        } catch (Exception e) {
                            flag = false;
                            Flog.e(TAG, e.getMessage());
                        }
                    }

                    WebBackForwardList webBackForwardList = webView.copyBackForwardList();

                    // 页面要求时回到堆栈第一页（与第一页相同则关闭），否则按普通返回处理
                    if (flag && webBackForwardList != null && webBackForwardList.getSize() > 0 && webBackForwardList.getCurrentIndex() != 0) {
                        Uri firstUriObj = Uri.parse(webBackForwardList.getItemAtIndex(0).getUrl());
                        Uri currentUriObj = Uri.parse(webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex()).getUrl());
                        if (firstUriObj.getScheme().equals(currentUriObj.getScheme()) && firstUriObj.getAuthority().equals(currentUriObj.getAuthority()) && firstUriObj.getPath().equals(currentUriObj.getPath())) {
                            activity.finish();
                        } else {
                            webView.goBackOrForward(-webBackForwardList.getCurrentIndex());
                        }

                    } else {
                        finishCloseRunable.run();
                    }

                }
            });
        } else {
            // Before KitKat the page cannot be asked, so plain back behaviour always applies.
            finishCloseRunable.run();
        }

    }

    /**
     * 页面加载完成， 获取控制titlebar右上角按钮
     */
    public void onPageLoaded(final WebView webView, final TitleBarListener titleBarListener) {

        // Pages declare the top-right button through setTopRightBtn(), returning a JSON string
        // with text and clickName. On Android versions before KitKat the button is never set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript("javascript:setTopRightBtn()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    String text = "";
                    String jsName = "";
                    // When the page has no setTopRightBtn, the button is still set, but with empty
                    // text and an empty function name.
                    if (TextUtils.isEmpty(value) || value.equals("null")) {
                        text = "";
                        jsName = "";
                    } else {
                        try {
                            value = value.substring(1, value.length() - 1).replace("\\", "");
                            JSONObject o = new JSONObject(value);
                            text = o.optString("text");
                            jsName = o.optString("clickName");
                        } catch (Exception e) {
                            Flog.e(TAG, e.getMessage());
                        }
                    }
                    // Also runs after a parse failure, using whatever values were parsed before
                    // the exception, which are empty strings at that point.
                    setTopRightBtn(webView, titleBarListener, text, jsName);

                }
            });
        }


    }

    /**
     * 设置右上角按钮
     */
    private void setTopRightBtn(WebView webView, TitleBarListener titleBarListener, final String text, final String jsName) {
        // The click listener keeps only a weak reference, so the title bar does not keep the
        // WebView alive after its page goes away.
        final WeakReference webViewWeakReference = new WeakReference<>(webView);
        if (titleBarListener != null) {
            titleBarListener.setRightBtnText(text, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click calls the page function named by clickName with an empty JSON object
                    // and ignores the return value.
                    evaluateJavascript(webViewWeakReference, jsName, new JSONObject(), null);
                }
            });
        }
    }

    /**
     * Implemented by the host screen that owns the title bar. Bridge handlers receive it through
     * jsParser, so they can change the right-hand button and its red dot.
     */
    public interface TitleBarListener {

        void setRightBtnText(String text, View.OnClickListener onClickListener);

        void setRightRedDotVisible(boolean visible);
    }
}
