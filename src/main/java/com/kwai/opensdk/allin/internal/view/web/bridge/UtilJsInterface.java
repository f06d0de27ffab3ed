package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.webkit.JavascriptInterface;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;

/**
 * 工具：window.AllInUtil.isAppInstalled(包名)、window.AllInUtil.getNetworkType()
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

    @JavascriptInterface
    public String getNetworkType() {
        return NetworkUtil.getNetWorkType(GlobalData.getContext());
    }
}
