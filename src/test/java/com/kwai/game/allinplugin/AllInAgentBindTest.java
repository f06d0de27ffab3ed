/*
 * One Robolectric test walks bindAccount from a logged-in guest through four outcomes, each read
 * as an OnLoginCallback message: a successful SMS bind, a user cancel, a refusal for an already
 * bound account, and an immediate failure for the app route. Host supplies the test server, the
 * SMS login screens and view lookup. The steps must run in this order, since each relies on the
 * account state the one before left.
 */
package com.kwai.game.allinplugin;

import android.app.Activity;
import android.widget.TextView;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.login.KwaiLoginType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllInAgentBindTest {

    @Test
    public void bindAccountBindsTheGuestOrAnswersWhyNot() throws Exception {
        Activity game = Unity.start();
        JSONObject guest = Unity.guestLogin();
        String phone = "13800000011";
        // Marks the phone as real-name verified on the test server before it is used for binding.
        Host.server.verifyRealName(phone, "Li Lei", "110101199001011234");

        // The guest binds a phone account through the SMS code: same game id, no longer anonymous.
        Unity.call(AllInAgent.class, "bindAccount");
        assertNotNull(Host.smsLogin(game, phone));
        JSONObject bound = Unity.reply("OnLoginCallback");
        assertEquals(0, bound.getInt("code"));
        // Binding keeps the guest's userId, so the game still sees the same account.
        assertEquals(guest.getString("userId"), bound.getString("userId"));
        Unity.call(AllInAgent.class, "getUserInfo");
        assertFalse(Unity.reply("OnGetUserInfoCallback").getBoolean("anonymous"));

        // A new guest closes the bind screen.
        Unity.call(AllInAgent.class, "switchAccountLogin", true);
        // The switch's answer is read only to remove it before the next reply is taken.
        Unity.reply("OnLoginCallback");
        Unity.call(AllInAgent.class, "bindAccount");
        Host.view(game, "close_btn").performClick();
        JSONObject closed = Unity.reply("OnLoginCallback");
        assertEquals(1014, closed.getInt("code"));
        assertEquals("bind cancel by user", closed.getString("msg"));

        // An account that already has a game account cannot be bound again: the screen says why.
        Unity.call(AllInAgent.class, "bindAccount");
        // The phone is now tied to the first guest, so this guest's bind gets refusal code
        // 100201102.
        assertNotNull(Host.smsLogin(game, phone));
        JSONObject refused = Unity.reply("OnLoginCallback");
        assertEquals(100201102, refused.getInt("code"));
        TextView dialog = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
        // The alert shown to the user must carry the same text as the msg sent to the game.
        assertEquals(refused.getString("msg"), dialog.getText().toString());

        // Binding through the partner app, which is not on the device, fails at once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        KwaiAPIFactory.createKwaiAPI().bind(game, KwaiLoginType.APP);
        // The app-route bind must answer at once with code -1.
        assertEquals(-1, Unity.reply("OnLoginCallback").getInt("code"));
    }
}
