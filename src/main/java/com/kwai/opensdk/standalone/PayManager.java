/*
 * Takes a game's PayInfo, turns it into a PayModel, fills in the server-side fields, signs it with
 * an RSA private key and hands it to AllInSDKClient.pay, then confirms the order with the server
 * before reporting success. pay converts the info, sets the notify URL, channel, app id and user
 * IP on a worker thread, and then posts payWithSdk to the main thread. payWithSdk checks the login
 * and the key, signs the model and starts the payment. Its finish callback queries isOrderPaid in
 * the background and posts the outcome back to the main thread. The private key is static and kept
 * across calls.
 */
package com.kwai.opensdk.standalone;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PayManager {
    /**
     * Shared by every pay call: a call with a null key reuses the last key set, and payWithSdk
     * rejects the payment while it is still empty.
     */
    private static String privateKey;
    private static String orderQueryUrl = Constant.getOrderQueryUrl();
    /**
     * Listener callbacks are posted through this handler, so they run on the main thread; the one
     * exception is the early conversion failure in pay, which runs on the caller's thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A null payInfo, or one whose conversion throws, fails at once with 3021. The notify URL,
     * channel, app id and user IP are set on the worker thread together with the IP lookup. They
     * must be set before payWithSdk runs, because the signature covers them.
     */
    public static void pay(String privatekey, PayInfo payInfo, final PayListener listener) {
        if (privatekey != null) {
            PayManager.privateKey = privatekey;
        }
        final PayModel payModel = toPayModel(payInfo);
        if (payModel == null) {
            listener.onError(3021, "pay fail ,please set payinfo");
            Flog.e("paymananger", " pay fail with not login");
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(payModel.getPayNotifyUrl()) || !payModel.getPayNotifyUrl().startsWith("https")) {//如果是空的或不是https，就走默认的
                    payModel.setPayNotifyUrl("https://pay.example/rest/n/pay/notify/allin");
                }
                payModel.setChannel(AllInSDKClient.getChannel());
                payModel.setAppID(DataUtil.getAppId());
                payModel.setUserIp(getUserIp());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        payWithSdk(payModel, listener);
                    }
                });

            }
        });
    }

    /**
     * Runs on the main thread. The checks run in order: a missing game id gives 2004, and a
     * missing private key gives 3021. A sign the caller already set is kept as is; otherwise one
     * is computed from buildPayParams, which reads the fields pay has just filled.
     */
    private static void payWithSdk(final PayModel payModel, final PayListener listener) {
        if (TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            listener.onError(2004, "pay fail with not login");
            Flog.e("paymananger", " pay fail with not login");
            return;
        }

        if (TextUtils.isEmpty(privateKey)) {
            listener.onError(3021, " please set privatekey");
            Flog.e("paymananger", " pay fail  please set privatekey");
            return;
        }
        if (TextUtils.isEmpty(payModel.getSign())) {
            // 增加签名
            payModel.setSign(buildSignContent(privateKey, buildPayParams(payModel)));
        }
        // The SDK's finish alone does not count as success: the listener gets the SDK's result
        // model only after the server reports the order as paid, and gets 3002 otherwise.
        AllInSDKClient.pay(payModel, new AllInPayListener() {

            @Override
            public void finish(final PayResultModel model) {
                final String orderId = payModel.getOrderId();
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // One query, and if that is not paid, a second after a one-second wait.
                        // Each query can retry once on an HTTP failure, so there are at most four
                        // requests.
                        boolean isPaid = isOrderPaid(orderId);
                        if (!isPaid) {
                            try {//延迟1s再去判断
                                Thread.currentThread().sleep(1000);
                                isPaid = isOrderPaid(orderId);
                            } catch (Exception e) {
                                Flog.e("paymananger", e.getMessage());
                            }
                        }
                        if (listener != null) {
                            final boolean finalIsPaid = isPaid;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalIsPaid) {
                                        Flog.v("testData", "支付完成,准备回调");
                                        listener.finish(model);
                                    } else {
                                        listener.onError(3002, "支付失败");
                                    }
                                }
                            });
                        }
                    }
                });
            }

            // SDK errors pass through with their own code and message, posted to the main thread.
            @Override
            public void onError(final int code, final String error) {
                if (listener != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(code, error);
                        }
                    });
            }
        });
    }

    /**
     * Posts allin_trade_no and app_id as a form to orderQueryUrl and blocks until the reply
     * arrives, so it must run off the main thread. The order counts as paid when the reply has
     * code "1" and its data field, parsed again from its string form, has status 2 or 3. An empty
     * order id, a second failed response, a parse error or any exception all give false.
     */
    private static boolean isOrderPaid(String orderId) {
        if (TextUtils.isEmpty(orderId)) {
            return false;
        }
        Map<String, String> formData = new HashMap<>();
        formData.put("allin_trade_no", orderId);
        formData.put("app_id", DataUtil.getAppId());
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : formData.entrySet()) {
            builder.add(entry.getKey(), entry.getValue());
        }
        RequestBody body = builder.build();
        Request request = OkHttpManager.getDefaultRequestBuild()
                .post(body)
                .url(orderQueryUrl)
                .build();
        try {
            OkHttpClient client = OkHttpManager.getOkHttpClient(null);
            Response response = client.newCall(request).execute();
            if (response == null || !response.isSuccessful()) {
                //重试一次
                response = OkHttpManager.getOkHttpClient(null).newCall(request).execute();
            }
            if (response != null && response.isSuccessful()) {
                JSONObject jsonObject = new JSONObject(response.body().string());
                if ("1".equals(jsonObject.optString("code"))) {
                    JSONObject data = new JSONObject(jsonObject.optString("data"));
                    return data.getInt("status") == 3 || data.getInt("status") == 2;
                }
            }
        } catch (Exception e) {
            Flog.e("PayManager",e.getMessage());
        }
        return false;
    }

    /**
     * Collects the fields the signature covers. Game id and channel are read from AllInSDKClient
     * at signing time, and money is the price passed through String.valueOf. Null values may go in
     * here; buildSignContent drops them.
     */
    private static Map<String, String> buildPayParams(PayModel payModel) {
        Map<String, String> keyValues = new HashMap<String, String>();

        keyValues.put("app_id", DataUtil.getAppId());
        keyValues.put("channel_id", AllInSDKClient.getChannel());
        keyValues.put("role_id", payModel.getRoleId());
        keyValues.put("role_name", payModel.getRoleName());
        keyValues.put("role_level", payModel.getRoleLevel());
        keyValues.put("server_id", payModel.getServerId());
        keyValues.put("server_name", payModel.getServerName());
        keyValues.put("product_id", payModel.getProductId());
        keyValues.put("product_name", payModel.getProductName());
        keyValues.put("product_desc", payModel.getProductDesc());
        keyValues.put("money", String.valueOf(payModel.getPrice()));
        keyValues.put("currency_type", payModel.getCoinName());
        keyValues.put("notify_url", payModel.getPayNotifyUrl());
        keyValues.put("user_ip", payModel.getUserIp());
        keyValues.put("extension", payModel.getExtension());
        keyValues.put("game_id", AllInSDKClient.getGameId());

        return keyValues;
    }


    private static String getUserIp() {
        return AllInSdkUtil.getIpFromNet();
    }

    /**
     * Drops pairs whose value is null or empty, sorts the remaining "key=value" strings as whole
     * strings in natural order, and joins them with "&". For example, app_id=7, money=600 and an
     * empty role_name give "app_id=7&money=600". The signature is taken over the UTF-8 bytes of
     * that string.
     */
    private static String buildSignContent(String privatekey, Map<String, String> params) {
        List<String> paramList = new ArrayList<String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            value = key + "=" + value;
            paramList.add(value);
        }
        Collections.sort(paramList, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareStrings((String) o1, (String) o2);
            }

            public int compareStrings(String origin, String target) {
                return origin.compareTo(target);
            }
        });

        String signContent = TextUtils.join("&", paramList);
        return rsaSign(signContent, privatekey, "utf-8");
    }

    /**
     * Decodes the Base64 PKCS#8 key and signs the content's bytes in the given charset with
     * SHA512withRSA. It returns the signature in Base64 with every line break removed, since
     * Base64.DEFAULT wraps its output. Any failure, such as a key that does not parse or an
     * unknown charset, is rethrown unchecked.
     */
    public static String rsaSign(String content, String privateKey, String charset) {
        try {
            PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            KeyFactory keyf = KeyFactory.getInstance("RSA");
            PrivateKey priKey = keyf.generatePrivate(priPKCS8);
            java.security.Signature signature = java.security.Signature
                    .getInstance("SHA512WithRSA");
            signature.initSign(priKey);
            signature.update(content.getBytes(charset));
            byte[] signed = signature.sign();
            String encodeArray = Base64.encodeToString(signed, Base64.DEFAULT);
            String encodePriArray = encodeArray.replaceAll("(\r\n|\r|\n|\n\r)", "");
            return encodePriArray;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * Copies the role, server, product, price and coin name fields, and puts the user id into the
     * info's extensions under game_user_id before packing those extensions into a JSON string.
     * Returns null for null info or on any exception, which pay reports as 3021.
     */
    private static PayModel toPayModel(PayInfo info) {
        if (info == null)
            return null;
        try {
            PayModel model = new PayModel();
            model.setRoleId(info.getRoleId());
            model.setRoleName(info.getRoleName());
            model.setRoleLevel(info.getRoleLevel());
            model.setServerId(info.getServerId());
            model.setServerName(info.getServerName());
            model.setProductId(info.getProductId());
            model.setProductName(info.getProductName());
            model.setProductDesc(info.getProductDesc());
            model.setPrice(info.getPrice());
            model.setCoinName(info.getCoinName());
            info.putExtensions("game_user_id", info.getUserId());
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, String> entry : info.getExtensions().entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            model.setExtension(jsonObject.toString());
            return model;
        } catch (Exception e) {
            Flog.e("paymananger", e.getMessage());
            return null;
        }

    }

}
