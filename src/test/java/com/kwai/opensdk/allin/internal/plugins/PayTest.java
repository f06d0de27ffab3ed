/*
 * A guest pays for the shared test product. The order the server received must carry gem_60, 600
 * and the game id, and marking it paid must finish the listener with that order number and status
 * 2.
 */
package com.kwai.opensdk.allin.internal.plugins;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.client.AllInSDKClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PayTest {

    @Test
    public void anOrderThatIsPaidFinishesWithTheListenersSuccess() throws Exception {
        Unity.start();
        Unity.guestLogin();
        Heard game = new Heard();
        AllInSDKClient.pay(Buyer.product(), game);
        String order = Buyer.orderOnPage();
        Map<String, String> placed = Host.server.orders().get(order);
        // The three fields are joined with spaces, so one assertion shows every mismatch at once.
        assertEquals("gem_60 600 " + AllInSDKClient.getGameId(),
                placed.get("product_id") + " " + placed.get("money") + " " + placed.get("game_id"));
        Host.server.markPaid(order);
        assertEquals("finish " + new JSONObject().put("out_trade_no", order).put("status", 2), game.next());
    }
}
