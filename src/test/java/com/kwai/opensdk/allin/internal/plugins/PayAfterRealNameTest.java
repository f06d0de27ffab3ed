/*
 * Checks that a pay blocked by the server's real-name rule is held, then resumed once the user
 * fills in the certification form the SDK shows. An uncertified account logs in through the
 * partner app, and then the pay starts and the form is submitted. Marking the resulting order paid
 * on the server must finish the listener with status 2.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;
import android.widget.TextView;

import com.kwai.game.Unity;
import com.kwai.game.allinplugin.AllInAgent;
import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.client.AllInSDKClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayAfterRealNameTest {

    @Test
    public void aPayThatWaitsOnRealNameResumesOnceTheUserCertifies() throws Exception {
        Activity game = Unity.start();
        Host.installPartnerApp();
        // The server now demands real-name verification before any order, so the first pay cannot
        // go through directly.
        Host.server.setRealNameToPay(true);
        // An account without real-name verification logs in through the partner app.
        Unity.call(AllInAgent.class, "login");
        Host.answerPermissions(game, true);
        Host.view(game, "kwai_login_btn").performClick();
        assertTrue(Host.partnerAppAgrees("13800000005"));
        assertEquals(0, Unity.reply("OnLoginCallback").getInt("code"));

        // The order waits on real name; the user certifies on the form the SDK shows, and the order
        // is placed again.
        Heard buyer = new Heard();
        AllInSDKClient.pay(Buyer.product(), buyer);
        ((TextView) Host.view(game, "real_name_edt")).setText("Zhou Qi");
        ((TextView) Host.view(game, "id_number_edt")).setText("110101199005051234");
        Host.view(game, "submit_btn").performClick();
        // An order number can be read from the pay page only if submitting the form placed the
        // order again.
        String order = Buyer.orderOnPage();
        Host.server.markPaid(order);
        assertEquals("finish {\"out_trade_no\":\"" + order + "\",\"status\":2}", buyer.next());

        // A later real-name request answers the game's own listener and places no order.
        Heard realName = new Heard();
        UserPlugin.getInstance().realNameRegister(realName);
        assertEquals("success", realName.next());
        // Exactly one order exists, the certified pay's; the later register call added none.
        assertEquals(1, Host.server.orders().size());
    }
}
