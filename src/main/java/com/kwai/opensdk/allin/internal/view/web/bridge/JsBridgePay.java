package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

/**
 * jsbridge://pay/pay?roleId=..&roleName=..&roleLevel=..&serverId=..&serverName=..&productId=..&productName=..
 * &productDesc=..&price=..&coinName=..&notifyUrl=..&userIp=..&extension=..&sign=..&orderId=..
 */
public class JsBridgePay extends JsBridge {

    @Override
    public String getName() {
        return "pay";
    }

    @Override
    public void handle(final WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, final Uri uri) {
        if (!"pay".equals(getAction(uri))) {
            unknownAction(webView, uri);
            return;
        }
        PayModel payModel = new PayModel();
        // price must parse as an int before anything else is set. "600" works, but "6.00", "" or a
        // missing price stop with "invalid price" and no payment starts.
        try {
            payModel.setPrice(Integer.parseInt(param(uri, "price")));
        } catch (NumberFormatException e) {
            callback(webView, uri, result(-1, "invalid price"));
            return;
        }
        payModel.setAppID(DataUtil.getAppId());
        payModel.setChannel(AllInSDKClient.getChannel());
        payModel.setRoleId(param(uri, "roleId"));
        payModel.setRoleName(param(uri, "roleName"));
        payModel.setRoleLevel(param(uri, "roleLevel"));
        payModel.setServerId(param(uri, "serverId"));
        payModel.setServerName(param(uri, "serverName"));
        payModel.setProductId(param(uri, "productId"));
        payModel.setProductName(param(uri, "productName"));
        payModel.setProductDesc(param(uri, "productDesc"));
        payModel.setCoinName(param(uri, "coinName"));
        payModel.setPayNotifyUrl(param(uri, "notifyUrl"));
        payModel.setUserIp(param(uri, "userIp"));
        payModel.setExtension(param(uri, "extension"));
        payModel.setSign(param(uri, "sign"));
        // orderId is optional: it is set only when present and non-empty, otherwise PayModel keeps
        // its own value.
        if (!TextUtils.isEmpty(uri.getQueryParameter("orderId"))) {
            payModel.setOrderId(uri.getQueryParameter("orderId"));
        }
        AllInSDKClient.pay(payModel, new AllInPayListener() {
            @Override
            public void finish(PayResultModel model) {
                callback(webView, uri, result(0, null, "result", model.toJSON()));
            }

            @Override
            public void onError(int code, String msg) {
                callback(webView, uri, result(code, msg));
            }
        });
    }

    /**
     * Missing parameters become "" instead of null, so every setter gets a string.
     */
    private static String param(Uri uri, String key) {
        String value = uri.getQueryParameter(key);
        return value == null ? "" : value;
    }
}
