package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.kwai.game.Unity;
import com.kwai.game.allinplugin.AllInAgent;
import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.common.util.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayAfterRealNameTest {

    @Test
    public void aPayThatWaitsOnRealNameResumesOnceTheUserCertifies() throws Exception {
        Activity game = Buyer.start();
        Host.installPartnerApp();
        Host.server.setRealNameToPay(true);
        // An account without real-name verification logs in through the partner app.
        Unity.call(AllInAgent.class, "login");
        Host.answerPermissions(game, true);
        view(game, "kwai_login_btn").performClick();
        assertTrue(Host.partnerAppAgrees("13800000005"));
        assertTrue(Host.await(() -> {
            Host.launchNext();
            return !TextUtils.isEmpty(AllInSDKClient.getGameId());
        }));

        // The order waits on real name; the user certifies on the form the SDK shows, and the order
        // is placed again.
        Buyer buyer = new Buyer();
        AllInSDKClient.pay(Buyer.product(), buyer);
        ((TextView) view(game, "real_name_edt")).setText("Zhou Qi");
        ((TextView) view(game, "id_number_edt")).setText("110101199005051234");
        view(game, "submit_btn").performClick();
        String order = Buyer.orderOnPage();
        Host.server.markPaid(order);
        assertEquals("finish {\"out_trade_no\":\"" + order + "\",\"status\":2}", buyer.next());

        // A later real-name request answers the game's own listener and places no order.
        List<String> heard = new CopyOnWriteArrayList<>();
        UserPlugin.getInstance().realNameRegister(new AllInRealNameListener() {
            @Override
            public void onSuccess() {
                heard.add("success");
            }

            @Override
            public void onQueryResult(String resultJson) {
                heard.add(resultJson);
            }

            @Override
            public void onError(int code, String msg) {
                heard.add(code + " " + msg);
            }
        });
        assertTrue(Host.await(() -> !heard.isEmpty()));
        assertEquals("success", heard.get(0));
        assertEquals(1, Host.server.orders().size());
    }

    /** A view of the SDK's screens, once shown; the activities the SDK starts meanwhile are launched. */
    private static View view(Activity game, String name) throws Exception {
        int id = ResourceManager.findIdByName(game, name);
        Host.await(() -> {
            Host.launchNext();
            View view = game.getWindow().getDecorView().findViewById(id);
            return view != null && view.isShown();
        });
        return game.getWindow().getDecorView().findViewById(id);
    }
}
