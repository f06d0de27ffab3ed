/*
 * Checks login, picks the pay page class, and starts that page with the order's id, name and price
 * as extras under the EXTRA_ keys, which GatewayPayActivity reads back. The pay page reports
 * through the static notifySuccess and notifyFail. Both post to the UI thread and call every
 * listener in the factory's list. start also uses notifyFail when the user is not logged in, so
 * the game receives every outcome through the same listeners.
 */
package com.kwai.opensdk.pay;

import android.app.Activity;
import android.content.Intent;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.pay.activity.GatewayH5PayActivity;
import com.kwai.opensdk.pay.activity.GatewayPayActivity;

/**
 * Opens the SDK's pay page for an order: the app route when the Kwai app takes API requests, the
 * H5 route otherwise. The outcome reaches the pay listeners of {@link KwaiAPIFactory}.
 */
public class PayRequest {
    /**
     * These keys are shared with the pay page. A mismatch on either side makes its reads come back
     * null, or 0 for the price.
     */
    public static final String EXTRA_ORDER_ID = "extra_order_id";
    public static final String EXTRA_PRODUCT_NAME = "extra_product_name";
    public static final String EXTRA_PRICE = "extra_price";

    private final PayParams params;

    public PayRequest(PayParams params) {
        this.params = params;
    }

    public void start(boolean isLogin, Activity activity) {
        if (!isLogin) {
            notifyFail(2004, "pay fail with not login");
            return;
        }
        // A level above 1 picks the app route. A level of 1 or below picks the H5 subclass, which
        // differs only in the pay_type it sends.
        Class<?> page = KwaiAPIFactory.getKwaiAppSupportAPILevel() > 1
                ? GatewayPayActivity.class : GatewayH5PayActivity.class;
        Intent intent = new Intent(activity, page);
        intent.putExtra(EXTRA_ORDER_ID, params.getOrderId());
        intent.putExtra(EXTRA_PRODUCT_NAME, params.getProductName());
        intent.putExtra(EXTRA_PRICE, params.getPrice());
        activity.startActivity(intent);
    }

    public static void notifySuccess(final String result) {
        // Posting to the UI thread keeps listener calls there, even though the pay page calls this
        // from its background request.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                for (IPayListener listener : KwaiAPIFactory.getClientPayListenerList()) {
                    listener.onSuccess(result);
                }
            }
        });
    }

    public static void notifyFail(final int code, final String msg) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                for (IPayListener listener : KwaiAPIFactory.getClientPayListenerList()) {
                    listener.onFail(code, msg);
                }
            }
        });
    }
}
