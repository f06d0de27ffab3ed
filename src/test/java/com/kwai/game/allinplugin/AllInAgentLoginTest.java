package com.kwai.game.allinplugin;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.gametoken.GameTokenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllInAgentLoginTest {

    @Test
    public void loginGuestLoginAndSwitchAnswerOnLoginCallback() throws Exception {
        Activity game = Host.start();
        Unity.call(AllInAgent.class, "init", true, "");
        Replies.next("OnInitCallback");

        // The storage permission is asked before a login; denied, the login goes on without it.
        Unity.call(AllInAgent.class, "guestLogin");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        Host.answerPermissions(game, false);
        JSONObject guest = Replies.next("OnLoginCallback");
        assertEquals(0, guest.getInt("code"));
        String id = guest.getString("userId");
        assertEquals("Guest" + id, userName(id, guest.getString("token")));

        // Logged in, login() refreshes the same account without a screen.
        Unity.call(AllInAgent.class, "login");
        Host.answerPermissions(game, true);
        JSONObject again = Replies.next("OnLoginCallback");
        assertEquals(id, again.getString("userId"));
        assertNotEquals(guest.getString("token"), again.getString("token"));

        // A switch to a new guest logs the old one out at the server.
        Unity.call(AllInAgent.class, "switchAccountLogin", true);
        JSONObject switched = Replies.next("OnLoginCallback");
        assertEquals(0, switched.getInt("code"));
        assertNotEquals(id, switched.getString("userId"));
        assertEquals("", userName(id, again.getString("token")));

        // Logged out, login() shows the panel; the user takes its guest route.
        Unity.call(AllInAgent.class, "logout");
        Replies.next("OnLogoutCallback");
        Unity.call(AllInAgent.class, "login");
        click(game, "tourist_tv");
        JSONObject tourist = Replies.next("OnLoginCallback");
        assertEquals(0, tourist.getInt("code"));
        assertEquals("Guest" + tourist.getString("userId"), userName(tourist.getString("userId"), tourist.getString("token")));

        // A switch to a chosen account shows the panel too.
        Unity.call(AllInAgent.class, "switchAccountLogin", false);
        click(game, "tourist_tv");
        assertNotEquals(tourist.getString("userId"), Replies.next("OnLoginCallback").getString("userId"));
    }

    private static String userName(String gameId, String token) {
        return GameTokenManager.fetchUserName(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(), gameId, token);
    }

    static void click(final Activity game, String name) throws Exception {
        final int id = ResourceManager.findIdByName(game, name);
        assertTrue(name + " not shown", Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = game.getWindow().getDecorView().findViewById(id);
                return view != null && view.isShown();
            }
        }));
        game.getWindow().getDecorView().findViewById(id).performClick();
    }
}
