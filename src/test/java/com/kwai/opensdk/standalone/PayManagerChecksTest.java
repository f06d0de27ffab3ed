/*
 * Steps PayManager.pay through its checks in order: missing pay info gives 3021, no login gives
 * 2004, and no private key gives 3021 again. With a generated RSA key, the first pay answers 3002.
 * Next, a paid order whose query endpoint stays down fails after the retry. Last, an order whose
 * query fails only at first finishes once the retry runs.
 */
package com.kwai.opensdk.standalone;

import android.util.Base64;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.internal.plugins.Buyer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayManagerChecksTest {

    @Test
    public void theChecksAndTheOrderQueryWithItsRetry() throws Exception {
        Unity.start();
        Heard buyer = new Heard();
        PayManager.pay(null, null, buyer);
        assertEquals("3021 pay fail ,please set payinfo", buyer.next());
        PayManager.pay(null, Buyer.payInfo(), buyer);
        assertEquals("2004 pay fail with not login", buyer.next());
        Unity.guestLogin();
        PayManager.pay(null, Buyer.payInfo(), buyer);
        assertEquals("3021  please set privatekey", buyer.next());

        // Any RSA private key, encoded as Base64 text, gets past the key check, since the next
        // answer is a different error.
        String key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded(),
                Base64.DEFAULT);
        PayManager.pay(key, Buyer.payInfo(), buyer);
        assertEquals("3002 error", buyer.next());

        // Paid, but the order query is down through its retry a second later.
        Host.server.setFailing("/api/order/query", true);
        PayManager.pay(key, Buyer.payInfo(), buyer);
        Host.server.markPaid(Buyer.orderOnPage());
        long asked = System.currentTimeMillis();
        assertEquals("3002 支付失败", buyer.next());
        // At least a second passes between the query and the failure, which is the retry's delay.
        assertTrue(System.currentTimeMillis() - asked >= 1000);

        // Down for the first query only: the retry finds the order paid.
        PayManager.pay(key, Buyer.payInfo(), buyer);
        Host.server.markPaid(Buyer.orderOnPage());
        Host.launchNext();
        Host.settle(500);
        // The path recovers only after the first query has failed during the settle, so only the
        // retry can see the paid order and finish.
        Host.server.setFailing("/api/order/query", false);
        assertTrue(buyer.next().toString().startsWith("finish "));
    }
}
