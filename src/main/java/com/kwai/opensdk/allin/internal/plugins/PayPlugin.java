/*
 * Places in-app payment orders and hands them to a channel pay plugin, and forwards cash-out calls
 * to the same plugin. The singleton finds its IPay implementation lazily through PluginsManager
 * and falls back to LocalPayPlugin when that plugin is enabled. pay() runs the support checks,
 * then submitOrder posts a form to the order URL. The asynchronous response either passes the
 * returned order data to startPay, which calls the plugin on the UI thread, or reports failure
 * through AllInServer.onPayFail. A response code of 119 stores the order in a static pending slot
 * so resumePendingPay can resubmit it later.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.listener.AllInCashListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.LocalPayPlugin;
import com.kwai.opensdk.allin.internal.Statics;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ICash;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPay;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IPlugins;
import com.kwai.opensdk.allin.internal.server.AllInServer;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;
import com.kwai.opensdk.allin.internal.view.LoadingView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPlugin implements IPlugins {

    /**
     * Created eagerly, and the constructor is private, so every caller shares this one instance
     * and its listener fields.
     */
    private static PayPlugin instance = new PayPlugin();
    /**
     * Set after the first PluginsManager lookup even when that lookup returns null, so the lookup
     * never runs again. The LocalPayPlugin fallback is still rechecked on each init call.
     */
    protected boolean initialized;
    /**
     * The channel implementation, which may be null. The cash methods cast it to ICash.
     */
    protected IPay payPlugin;
    /**
     * Each pay call replaces this, including calls that fail at once. Other code reads it through
     * getPayListener.
     */
    private AllInPayListener payListener;
    /**
     * Only assigned when cash is supported, so a rejected cash call leaves the previous listener
     * in place.
     */
    private AllInCashListener cashListener;
    /**
     * Static, so a pending order stays across calls until clearPendingPay or resumePendingPay.
     */
    private static PayModel pendingPayModel;

    private PayPlugin() {
    }

    @Override
    public void init() {
        if (!initialized) {
            payPlugin = PluginsManager.getInstance().getPluginInstance(IPay.class);
            initialized = true;
        }
        if (payPlugin == null && LocalPayPlugin.getInstance().isEnabled()) {
            payPlugin = LocalPayPlugin.getInstance();
        }
    }

    public static PayPlugin getInstance() {
        return instance;
    }

    @Override
    public boolean isSupport(String method) {
        if (!initialized) {
            init();
        }
        if (payPlugin == null) {
            Flog.v("PAY", " isSupport :" + method + " false ,pay is null");
            return false;
        }
        if ("".equals(method)) {
            return true;
        }

        if (!"".equals(method) && payPlugin.isMethodSupport(method)) {
            return true;
        }
        return false;
    }

    /**
     * Errors found here go straight to the given listener. Failures from submitOrder onward go
     * through AllInServer.onPayFail instead.
     */
    public void pay(final PayModel payModel, final AllInPayListener listener) {
        this.payListener = listener;
        Flog.d("PAY", "调用支付");
        Flog.logPay("START", null);
        // A null model or a plugin without "pay" support both give code 1004.
        if (payModel == null || !PayPlugin.this.isSupport("pay")) {
            if (listener != null) {
                listener.onError(1004, "This method does not support");
            }
            return;
        }
        if (!isParamsValid(payModel)) {
            if (listener != null) {
                listener.onError(3004, "errorParams:" + payModel.getErrorMsg());
            }
            return;
        }

        // A model that already carries data is treated as an order created by the server. It is
        // rejected with 3004 and reported as a pay failure with pay_model=server. Only models with
        // empty data are ordered here.
        if (!TextUtils.isEmpty(payModel.getData())) {
            Flog.d("PAY", "ServerInfo!=null，调用渠道支付");
            Map<String, String> eventInfo = new HashMap<>();
            eventInfo.put("pay_model", "server");
            SDKReport.report("allin_sdk_pay_fail", eventInfo);
            if (listener != null) {
                listener.onError(3004, "not support server order");
            }
        } else {
            Flog.d("PAY", "融合SDK下单");
            submitOrder(payModel);
        }
    }

    /**
     * The checks run in order: network (1000), then a last activity to host the loading view
     * (1005), then SDK user id and token (3016). The first check that fails reports and returns.
     */
    private void submitOrder(final PayModel payModel) {
        if (!NetworkUtil.hasNetwork(GlobalData.getContext())) {
            AllInServer.getInstance().onPayFail(1000, "net error");
            return;
        }
        final Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
        if (activity == null) {
            AllInServer.getInstance().onPayFail(1005, "Activity is null");
            return;
        }
        String sdkUserId = UserPlugin.getInstance().getSdkUserId();
        String sdkToken = UserPlugin.getInstance().getSdkToken();
        if (TextUtils.isEmpty(sdkUserId) || TextUtils.isEmpty(sdkToken)) {
            AllInServer.getInstance().onPayFail(3016, "user info is null");
            return;
        }
        // Values may be null here. checkParams later flags any required key whose value is empty.
        HashMap<String, String> params = new HashMap<>();
        params.put("app_id", payModel.getAppID());
        params.put("channel_id", payModel.getChannel());
        params.put("role_id", payModel.getRoleId());
        params.put("role_name", payModel.getRoleName());
        params.put("role_level", payModel.getRoleLevel());
        params.put("server_id", payModel.getServerId());
        params.put("server_name", payModel.getServerName());
        params.put("product_id", payModel.getProductId());
        params.put("product_name", payModel.getProductName());
        params.put("product_desc", payModel.getProductDesc());
        // String concatenation turns the price into text, so a price of 600 is sent as "600".
        // checkParams later parses this back as an int.
        params.put("money", "" + payModel.getPrice());
        params.put("currency_type", payModel.getCoinName());
        params.put("notify_url", payModel.getPayNotifyUrl());
        params.put("user_ip", payModel.getUserIp());
        params.put("extension", payModel.getExtension());
        params.put("game_id", sdkUserId);
        params.put("sign", payModel.getSign());

        // Optional keys are added only when non-empty. They are not in requiredParams, so their
        // absence never blocks the order.
        if (!TextUtils.isEmpty(payModel.getOrderId())) {
            params.put("third_party_trade_no", payModel.getOrderId());
        }

        //虚拟货币的id和数量两个参数
        if (!TextUtils.isEmpty(payModel.getPointId())) {
            params.put("point_id", payModel.getPointId());
        }
        if (!TextUtils.isEmpty(payModel.getPointCount())) {
            params.put("point_count", payModel.getPointCount());
        }

        if (payModel.getProductNum() > 0) {
            params.put("product_num", String.valueOf(payModel.getProductNum()));
        }

        // Extra plugin data is sent as one JSON string under sdk_payload. Any exception here is
        // only logged, and the order goes on without that key.
        try {
            Map<String, String> extraData = payPlugin.getExtraData();

            if (extraData != null && extraData.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                for (Map.Entry<String, String> entry : extraData.entrySet()) {
                    jsonObject.put(entry.getKey(), entry.getValue());
                }

                params.put("sdk_payload", jsonObject.toString());
            }
        } catch (Exception e) {
            Flog.e("AllInPay", e.getMessage());
        }

        // checkParams has already reported the failure through onPayFail, so returning here is
        // enough.
        boolean ok = checkParams(params);
        Flog.d("Pay", "check:" + ok);
        if (!ok) {
            return;
        }

        // Shown only after every synchronous check has passed. It is dismissed in onFailure and at
        // the end of onResponse.
        final LoadingView loadingView = LoadingView.show(activity, false);


        SDKReport.reportPayBehavior(payModel.getPrice(), payModel.getCoinName());
        FormBody.Builder formBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> pair : params.entrySet()) {
            formBuilder.add(pair.getKey(), pair.getValue());
        }
        // The app_id query text is appended directly to getOrderUrl's value, so that value must
        // already end where a parameter can follow.
        Request request = OkHttpManager.getDefaultRequestBuild()
                .post(formBuilder.build())
                .url(Constant.getOrderUrl() + "app_id=" + GlobalData.getPropertieByKey("kwai_app_id", ""))
                .build();

        Statics.logPayStart();
        OkHttpManager.getOkHttpClient(null).newCall(request).enqueue(new OkHttpManager.OkHttpCallBack("AllInPay", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                AllInServer.getInstance().onPayFail(3009, "server order error=>" + e.getMessage());
                Statics.logPreparePayResult(101, "" + e.getMessage(), "");
                loadingView.dismiss();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // A non-2xx status is logged to stats as 101 and reported to the caller as 3009.
                if (response.isSuccessful()) {
                    String result1 = response.body().string();

                    if (!TextUtils.isEmpty(result1)) {
                        String data = "";
                        try {
                            JSONObject result = new JSONObject(result1);
                            boolean isOrderSuccess = false;
                            // A body with a code or a message is handled as a result envelope. It
                            // succeeds only when code is 1 and data is non-empty; a missing code
                            // counts as 3002. For example, {"code":1,"data":"{...}"} goes to
                            // startPay, and {"code":5,"message":"x"} gives onPayFail(5,"x"). A
                            // body with neither key is used whole as the order data.
                            if (!result.isNull("code") || !result.isNull("message")) {
                                int errorCode = result.isNull("code") ? 3002 : result.getInt("code");
                                data = result.isNull("data") ? "" : result.getString("data");
                                if (errorCode == 1 && !data.equals("")) {
                                    isOrderSuccess = true;
                                }
                                if (!isOrderSuccess) {
                                    // Falls back to the raw body, so the caller always gets some
                                    // message text.
                                    String message = result.isNull("message") ? result1 : result.getString("message");
                                    if (119 == errorCode) {
                                        Flog.v("pay","用户未完成实名认证，调起实名认证界面");
                                        // The model is stored before the failure is reported, so a
                                        // handler of 3023 can already see hasPendingPay() return
                                        // true.
                                        pendingPayModel = payModel;
                                        AllInServer.getInstance().onPayFail(3023, message);
                                    } else {
                                        String params = payModel.toString();
                                        Flog.v("pay", "pay:fail" + errorCode + " \n" + " params:" + params);
                                        Map<String, String> eventInfo = new HashMap<>();
                                        eventInfo.put("params", params);
                                        eventInfo.put("result", result1);
                                        SDKReport.report("allin_sdk_pay_fail", eventInfo);
                                        AllInServer.getInstance().onPayFail(errorCode, message);
                                    }
                                } else {
                                    payModel.setData(data);
                                    startPay(payModel);
                                }
                            } else {
                                payModel.setData(result1);
                                startPay(payModel);
                            }

                            // The trade number is read only for the stats log. It is data →
                            // biz_content → out_trade_no, and any parse failure along the way
                            // leaves it empty.
                            String outTradeNo = "";
                            try {
                                String orderData = result.optString("data");
                                JSONObject orderDataObj = new JSONObject(orderData);
                                String bizContentStr = orderDataObj.getString("biz_content");
                                if (!TextUtils.isEmpty(bizContentStr)) {
                                    JSONObject bizContentObj = new JSONObject(bizContentStr);
                                    if (!TextUtils.isEmpty(bizContentObj.optString("out_trade_no"))) {
                                        outTradeNo = bizContentObj.optString("out_trade_no");
                                    }
                                }
                            } catch (Exception e) {
                                // no trade number available, report it empty
                                outTradeNo = "";
                            }
                            // Runs after success and failure alike. optInt gives 0 when the body
                            // had no code.
                            Statics.logPreparePayResult(result.optInt("code"), result.optString("message"), outTradeNo);

                        } catch (JSONException jsonException) {
                            // Covers a body that is not JSON, and a code or data field of the
                            // wrong type.
                            Flog.logException(jsonException);
                            Statics.logPreparePayResult(3013, "server order json error", "");
                            AllInServer.getInstance().onPayFail(3013, "server order json error");
                        }

                    } else {
                        // A successful status with an empty body is treated as a server error.
                        Statics.logPreparePayResult(3009, "server order error", "");
                        AllInServer.getInstance().onPayFail(3009, "server order error");
                    }
                } else {
                    Statics.logPreparePayResult(101, response.code() + "_" + response.message(), "");
                    AllInServer.getInstance().onPayFail(3009, "server order error=>" + response.code() + " " + response.message());
                }
                loadingView.dismiss();
            }
        }));
    }

    /**
     * Checks each required key in array order. An empty value, or a money value that parses to 0,
     * is added to the list. For example, a missing role_name and money "0" give "params
     * lose:role_name money " and code 3004. Returns true only when the list is empty.
     */
    private boolean checkParams(HashMap<String, String> params) {
        boolean lose = false;
        StringBuilder sb = new StringBuilder();
        for (String key : requiredParams) {
            if (TextUtils.isEmpty(params.get(key))) {
                sb.append(key).append(" ");
            } else if (key.equals("money")) {
                // Parsed with Integer.valueOf, so money must be integer text to reach this check.
                int money = Integer.valueOf(params.get(key));
                if (money == 0) {
                    sb.append(key).append(" ");
                }
            }
        }
        if (sb.length() > 0) {
            lose = true;
        }
        if (lose) {
            String log = "params lose:" + sb.toString();
            AllInServer.getInstance().onPayFail(3004, log);
            Flog.d("pay", log);
            System.out.println("pay " + log);
        }

        return !lose;
    }


    /**
     * The order data may arrive wrapped as {"data":"..."}. If so, the inner string replaces it
     * before biz_content is read.
     */
    private void startPay(final PayModel payModel) {
        if (Constant.DEBUG) {
            Flog.d("PAY", "调起渠道支付:" + payModel.getData());
        }
        try {
            // Order data that is not JSON ends the payment with 3013 before the plugin is called.
            JSONObject jsonResultObj = new JSONObject(payModel.getData());
            String data = jsonResultObj.optString("data");
            if (NoneUtil.isValidString(data)) {
                payModel.setData(jsonResultObj.getString("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AllInServer.getInstance().onPayFail(3013, e.getMessage());
            return;
        }
        try {
            JSONObject parentObj = new JSONObject(payModel.getData());
            String bizContentStr = parentObj.getString("biz_content");
            // A present but invalid biz_content fails with 3013. A missing biz_content throws, and
            // the catch below lets the payment go on without setting an order id.
            if (!NoneUtil.isValidString(bizContentStr)) {
                AllInServer.getInstance().onPayFail(3013, payModel.getData());
                return;
            }
            JSONObject bizContentObj = new JSONObject(bizContentStr);
            if (!TextUtils.isEmpty(bizContentObj.optString("out_trade_no"))) {
                // The server's out_trade_no replaces any order id the caller supplied, so the
                // plugin gets the server's trade number.
                payModel.setOrderId(bizContentObj.optString("out_trade_no"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }



        // The plugin call is posted through ThreadUtil.executeUI rather than made on the network
        // callback's thread.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                Flog.d("PAY", "start");
                payPlugin.pay(payModel);
            }
        });

    }

    /**
     * The slot is cleared before resubmitting, so another 119 response stores the model again
     * instead of losing it. This goes straight to submitOrder and skips pay's support and
     * server-order checks.
     */
    public void resumePendingPay() {
        if(pendingPayModel != null) {
            PayModel payModel = pendingPayModel;
            pendingPayModel = null;
            submitOrder(payModel);
        }
    }

    public AllInPayListener getPayListener() {
        return payListener;
    }

    public boolean hasPendingPay() {
        // True between a 119 response and the next resumePendingPay or clearPendingPay call.
        return pendingPayModel != null;
    }

    public void clearPendingPay() {
        // Drops the pending order without resubmitting it.
        pendingPayModel = null;
    }

    public AllInCashListener getCashListener() {
        return cashListener;
    }

    /**
     * The cast requires that any plugin reporting "cash" support also implements ICash.
     * Unsupported calls get 1004 through the listener given here.
     */
    public void cash(Activity activity, String productId, int count, AllInCashListener listener) {
        Flog.d("PAY", "调用取现");
        if (isSupport("cash")) {
            this.cashListener = listener;
            ((ICash) payPlugin).cash(activity, productId, count);
            return;
        }
        if (listener != null) {
            listener.onCashFailure(1004, "This method does not support");
        }
    }

    /**
     * Unlike cash, an unsupported call does nothing and notifies no one.
     */
    public void showCashList(Activity activity, String userInfo) {
        Flog.d("PAY", "调用取现列表");
        if (isSupport("cash_list")) {
            ((ICash) payPlugin).showCashList(activity, userInfo);
        }
    }

    private boolean isParamsValid(PayModel payModel) {
        return true;
    }
    /**
     * Checked by checkParams in this order. Keys added only conditionally, such as point_id or
     * product_num, are left out on purpose, so they stay optional.
     */
    public static final String[] requiredParams = new String[]{
            "app_id",
            "channel_id",
            "game_id",
            "role_id",
            "role_name",
            "role_level",
            "server_id",
            "server_name",
            "product_id",
            "product_name",
            "product_desc",
            "money",
            "currency_type",
            "notify_url",
            "user_ip",
            "extension"
    };
}
