/*
 * Checks under Robolectric that PayManager.pay signs the order form with the given RSA private key
 * and that a paid order finishes. The test rebuilds the signed text from the form Host.server
 * recorded, verifies its sign field with the public key, then marks the order paid and reads the
 * listener's next event.
 */
package com.kwai.opensdk.standalone;

import android.util.Base64;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.internal.plugins.Buyer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayManagerTest {

    /** The fields that PayManager signs, in sorted order. */
    private static final String[] SIGNED = {"app_id", "channel_id", "currency_type", "extension", "game_id", "money",
            "notify_url", "product_desc", "product_id", "product_name", "role_id", "role_level", "role_name",
            "server_id", "server_name", "user_ip"};

    @Test
    public void aSignedOrderThatIsPaidFinishes() throws Exception {
        Unity.start();
        Unity.guestLogin();
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Heard buyer = new Heard();
        PayManager.pay(Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.DEFAULT), Buyer.payInfo(), buyer);
        String order = Buyer.orderOnPage();

        Map<String, String> placed = Host.server.orders().get(order);
        StringBuilder content = new StringBuilder();
        for (String key : SIGNED) {
            // Gives key=value pairs joined by '&' with none in front; a field absent from the form
            // adds the text null.
            content.append(content.length() == 0 ? "" : "&").append(key).append('=').append(placed.get(key));
        }
        // This must be the same algorithm that PayManager signs with.
        Signature signature = Signature.getInstance("SHA512withRSA");
        signature.initVerify(keys.getPublic());
        signature.update(content.toString().getBytes("UTF-8"));
        assertTrue(signature.verify(Base64.decode(placed.get("sign"), Base64.DEFAULT)));
        assertEquals("127.0.0.1 {\"game_user_id\":\"player-42\"}", placed.get("user_ip") + " " + placed.get("extension"));

        Host.server.markPaid(order);
        assertEquals("finish " + new JSONObject().put("out_trade_no", order).put("status", 2), buyer.next());
    }
}
