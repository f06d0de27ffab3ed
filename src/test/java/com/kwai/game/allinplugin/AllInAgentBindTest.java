package com.kwai.game.allinplugin;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.common.util.ResourceManager;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AllInAgentBindTest {

    @Test
    public void bindAccountBindsTheGuestOrAnswersWhyNot() throws Exception {
        JSONObject guest = Replies.startAsGuest();
        Activity game = UnityPlayer.currentActivity;
        String phone = "13800000011";
        Host.server.verifyRealName(phone, "Li Lei", "110101199001011234");

        // The guest binds a phone account through the SMS code: same game id, no longer anonymous.
        Unity.call(AllInAgent.class, "bindAccount");
        smsCode(game, phone);
        JSONObject bound = Replies.next("OnLoginCallback");
        assertEquals(0, bound.getInt("code"));
        assertEquals(guest.getString("userId"), bound.getString("userId"));
        Unity.call(AllInAgent.class, "getUserInfo");
        assertFalse(Replies.next("OnGetUserInfoCallback").getBoolean("anonymous"));

        // A new guest closes the bind screen.
        Unity.call(AllInAgent.class, "switchAccountLogin", true);
        Replies.next("OnLoginCallback");
        Unity.call(AllInAgent.class, "bindAccount");
        AllInAgentLoginTest.click(game, "close_btn");
        JSONObject closed = Replies.next("OnLoginCallback");
        assertEquals(1014, closed.getInt("code"));
        assertEquals("bind cancel by user", closed.getString("msg"));

        // An account that already has a game account cannot be bound again: the screen says why.
        Unity.call(AllInAgent.class, "bindAccount");
        smsCode(game, phone);
        JSONObject refused = Replies.next("OnLoginCallback");
        assertEquals(100201102, refused.getInt("code"));
        TextView dialog = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        assertEquals(refused.getString("msg"), dialog.getText().toString());
    }

    /** The SMS route of the bind screen, up to the authorization page's answer. */
    private static void smsCode(Activity game, String phone) throws Exception {
        AllInAgentLoginTest.click(game, "phone_num_input_edt");
        type(game, "phone_num_input_edt", phone);
        AllInAgentLoginTest.click(game, "phone_num_next_btn");
        AllInAgentLoginTest.click(game, "number_input_edt");
        type(game, "number_input_edt", Host.server.smsCode(phone));
        assertTrue(Host.browse(game) != null);
    }

    private static void type(Activity game, String name, String text) {
        ((EditText) game.getWindow().getDecorView().findViewById(ResourceManager.findIdByName(game, name))).setText(text);
    }
}
