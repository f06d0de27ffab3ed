/*
 * Gives payment tests one fixed product in the two shapes the SDK takes: a PayModel for the plugin
 * layer and a PayInfo for stand-alone pay, with matching role, server, product, price and coin
 * fields. It also reads the order number from the pay page that the SDK has asked to start.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.content.Intent;

import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.pay.PayRequest;
import com.kwai.opensdk.standalone.PayInfo;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: what a game sells, and the order on the pay page that the SDK starts. */
public final class Buyer {
    private Buyer() {
    }

    /** The product as the plugin layer takes it. */
    public static PayModel product() {
        PayModel model = new PayModel();
        model.setAppID("ksgamedemo");
        model.setChannel("ks");
        model.setRoleId("r1");
        model.setRoleName("Hero");
        model.setRoleLevel("12");
        model.setServerId("s1");
        model.setServerName("East");
        model.setProductId("gem_60");
        model.setProductName("60 gems");
        model.setProductDesc("A bag of gems");
        // The price is the integer 600 in both shapes, so amounts can be compared across the two
        // pay paths.
        model.setPrice(600);
        model.setCoinName("CNY");
        model.setPayNotifyUrl("https://game.example/notify");
        model.setUserIp("10.0.0.8");
        model.setExtension("{\"level\":12}");
        model.setSign("signed-by-the-game-server");
        return model;
    }

    /** The same product as stand-alone pay takes it. */
    public static PayInfo payInfo() {
        PayInfo info = new PayInfo();
        info.setRoleId("r1");
        info.setRoleName("Hero");
        info.setRoleLevel("12");
        info.setServerId("s1");
        info.setServerName("East");
        info.setProductId("gem_60");
        info.setProductName("60 gems");
        info.setProductDesc("A bag of gems");
        info.setPrice(600);
        info.setCoinName("CNY");
        info.setUserId("player-42");
        return info;
    }

    /** The out_trade_no of the pay page that the SDK started, once started (not launched yet). */
    public static String orderOnPage() throws Exception {
        // A one-element array lets the anonymous callable hand the intent out, because it can only
        // capture final locals.
        final Intent[] page = new Intent[1];
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // peek, not get, leaves the intent queued, so the caller can still launch that
                // page afterwards.
                page[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return page[0] != null;
            }
        }));
        return page[0].getStringExtra(PayRequest.EXTRA_ORDER_ID);
    }
}
