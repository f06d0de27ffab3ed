/*
 * onCreate shows the product name and price from the intent, builds the pay form and runs pay on a
 * background thread. After pay returns, the page finishes on the UI thread whatever the outcome.
 * pay posts the form to the pay URL and turns the reply into exactly one notifySuccess or
 * notifyFail call on PayRequest. Subclasses change only the pay_type value, through getPayType.
 */
package com.kwai.opensdk.pay.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.NetUtil;
import com.kwai.opensdk.pay.PayRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The SDK's pay page (app route): shows the order, asks the pay server to pay it and closes with
 * the answer. Status 2 or 3 is paid; any other answer is a failure.
 */
public class GatewayPayActivity extends Activity {

    /**
     * Read once in onCreate to fill pay_type. Subclasses override it to pick another route.
     */
    protected String getPayType() {
        return "app";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        TextView productView = new TextView(this);
        productView.setText(getIntent().getStringExtra(PayRequest.EXTRA_PRODUCT_NAME));
        layout.addView(productView);
        TextView priceView = new TextView(this);
        // The price is shown as the raw integer in the smallest unit, e.g. 600 shows as "600". A
        // missing extra shows "0".
        priceView.setText(String.valueOf(getIntent().getIntExtra(PayRequest.EXTRA_PRICE, 0)));
        layout.addView(priceView);
        setContentView(layout);

        final String orderId = getIntent().getStringExtra(PayRequest.EXTRA_ORDER_ID);
        final GameToken token = KwaiAPIFactory.getGameToken();
        final Map<String, String> params = new HashMap<>();
        params.put("app_id", KwaiAPIFactory.getAppId());
        // Without a game token, the id and token go out as empty strings rather than nulls, so the
        // request is still sent.
        params.put("game_id", token != null ? token.getGameId() : "");
        params.put("game_token", token != null ? token.getGameToken() : "");
        params.put("out_trade_no", orderId);
        params.put("pay_type", getPayType());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // pay blocks this worker thread on the network, and finish runs only after it
                // returns, so the page stays open for the whole request.
                pay(params);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }

    private void pay(Map<String, String> params) {
        String result = NetUtil.postFrom(Constant.getKPayUrl(), params, new HashMap<String, String>());
        // A null or empty reply is reported as a network failure with code 1000.
        if (TextUtils.isEmpty(result)) {
            PayRequest.notifyFail(1000, "net error");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(result);
            // Same success rule as CashTask: code must read as "1". Otherwise the server's code (0
            // if absent) and message are passed on.
            if (!"1".equals(jsonObject.optString("code"))) {
                PayRequest.notifyFail(jsonObject.optInt("code"), jsonObject.optString("message"));
                return;
            }
            // Parsing data from its text form accepts a nested object or a JSON string. A missing
            // data field throws and ends as 3013.
            JSONObject data = new JSONObject(jsonObject.optString("data"));
            int status = data.optInt("status");
            if (status == 2 || status == 3) {
                PayRequest.notifySuccess(data.toString());
            } else {
                // Any other status, including a missing one that optInt reads as 0, is reported as
                // 3002.
                PayRequest.notifyFail(3002, "not paid");
            }
        } catch (Exception e) {
            Log.e("GatewayPayActivity", "" + e.getMessage());
            PayRequest.notifyFail(3013, "pay result json error");
        }
    }
}
