/*
 * Logs in through the partner app with an account whose real name the server already holds as
 * verified, then checks the user plugin's answers. The register call succeeds at once, and the
 * anti-addiction query reports a certified account that is not adult. After switching accounts,
 * register must fail with -103.
 */
package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;

import com.kwai.game.Unity;
import com.kwai.game.allinplugin.AllInAgent;
import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RealNameTest {

    @Test
    public void realNameRegisterAndQueryAnswerTheGame() throws Exception {
        Activity game = Unity.start();
        Host.installPartnerApp();

        // An account whose real name, a minor's, was verified outside the game logs in through the partner app.
        Host.server.verifyRealName("13800000002", "Li Si", "11010120150101123X");
        Unity.call(AllInAgent.class, "login");
        Host.answerPermissions(game, true);
        Host.view(game, "kwai_login_btn").performClick();
        assertTrue(Host.partnerAppAgrees("13800000002"));
        assertEquals(0, Unity.reply("OnLoginCallback").getInt("code"));

        Heard heard = new Heard();
        UserPlugin.getInstance().realNameRegister(heard);
        assertEquals("success", heard.next());
        UserPlugin.getInstance().queryAntiAddiction(heard);
        // The query answers with a JSON object as text, read here for its certificated and adult
        // flags.
        JSONObject query = new JSONObject(heard.next().toString());
        assertTrue(query.getBoolean("certificated"));
        assertFalse(query.getBoolean("adult"));

        // With true the switch lands on a guest account, as the -103 answer below shows.
        Unity.call(AllInAgent.class, "switchAccountLogin", true);
        assertEquals(0, Unity.reply("OnLoginCallback").getInt("code"));
        UserPlugin.getInstance().realNameRegister(heard);
        assertEquals("-103 Guest accounts cannot be certified, please log in with an account", heard.next());
    }
}
