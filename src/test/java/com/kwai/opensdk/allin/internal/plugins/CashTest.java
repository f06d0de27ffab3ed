/*
 * Drives the pay plugin's cash flow on the test host. A guest logs in, and a direct cash request
 * must reach the listener as a "cash " line carrying the game id, SKU and amount. The cash list
 * dialog is then shown twice, once to pick an item and once to cancel. listShown waits for the
 * dialog and checks its title and items before returning it.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;
import android.app.AlertDialog;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.client.AllInSDKClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CashTest {

    @Test
    public void cashAndTheCashListReachTheCashListener() throws Exception {
        Activity game = Unity.start();
        Unity.guestLogin();
        Heard buyer = new Heard();
        PayPlugin.getInstance().cash(game, "coin_10", 3, buyer);
        // The listener records "cash " followed by JSON, so stripping that prefix leaves the
        // object to parse.
        JSONObject cashed = new JSONObject(buyer.next().toString().substring("cash ".length()));
        assertEquals(AllInSDKClient.getGameId() + " coin_10 3", cashed.getString("game_id") + " "
                + cashed.getString("iap_sku") + " " + cashed.getInt("iap_amount"));

        // The list offers the stand-in's items; the user picks the second, then closes the list.
        PayPlugin.getInstance().showCashList(game, "Cash out");
        // Index 1 is the second entry, "100 coins", so the reply must carry coin_100.
        shadowOf(listShown()).clickOnItem(1);
        assertTrue(buyer.next().toString().contains("\"iap_sku\":\"coin_100\""));
        PayPlugin.getInstance().showCashList(game, "Cash out");
        listShown().cancel();
        // Cancelling reports "cancel " followed by the JSON array of the offered items.
        assertTrue(buyer.next().toString().startsWith("cancel [{"));
    }

    private static AlertDialog listShown() throws Exception {
        // Clearing first makes the wait see only a dialog shown after this call, not the list from
        // the previous call.
        ShadowAlertDialog.reset();
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // The title and item labels are joined into one string, e.g. "Cash out" plus [10 coins,
        // 100 coins], so one assertion covers both.
        assertEquals("Cash out [10 coins, 100 coins]", shadowOf(list).getTitle() + " " + java.util.Arrays.toString(shadowOf(list).getItems()));
        return list;
    }
}
