/*
 * Logout always answers Unity on OnLogoutCallback. With no one logged in it answers error 2011.
 * After a guest login it answers code 0 and clears the SDK's game id. Polled through Host.await,
 * the guest's old token then no longer resolves to a user name.
 */
package com.kwai.game.allinplugin;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.gametoken.GameTokenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AllInAgentLogoutTest {

    @Test
    public void logoutAnswersOnLogoutCallback() throws Exception {
        Unity.start();
        // Nothing is logged in yet, so the reply carries 2011 rather than 0.
        Unity.call(AllInAgent.class, "logout");
        assertEquals("{\"code\":2011,\"msg\":\"need login first\"}", Unity.reply("OnLogoutCallback").toString());

        final JSONObject guest = Unity.guestLogin();
        Unity.call(AllInAgent.class, "logout");
        assertEquals("{\"code\":0}", Unity.reply("OnLogoutCallback").toString());
        // Logout leaves the game id as an empty string, not null.
        assertEquals("", AllInSDKClient.getGameId());
        // The stand-in no longer takes the token.
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Host.await must see this turn true; an empty name means the old token resolves
                // to no user.
                return GameTokenManager.fetchUserName(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(),
                        guest.getString("userId"), guest.getString("token")).isEmpty();
            }
        }));
    }
}
