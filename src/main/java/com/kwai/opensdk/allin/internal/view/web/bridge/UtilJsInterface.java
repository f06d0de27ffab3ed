/*
 * Exposes one method to scripts in a web page, under the name "AllInUtil", that reports whether a
 * package is installed on the device; the constructor's url and webview id are not kept.
 */
package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.webkit.JavascriptInterface;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

/**
 * 工具：window.AllInUtil.isAppInstalled(包名)
 */
public class UtilJsInterface {

    public UtilJsInterface(String url, int webviewId) {
    }

    public String getName() {
        return "AllInUtil";
    }

    @JavascriptInterface
    public boolean isAppInstalled(String packageName) {
        return DataUtil.isAppInstalled(GlobalData.getContext(), packageName);
    }
}
