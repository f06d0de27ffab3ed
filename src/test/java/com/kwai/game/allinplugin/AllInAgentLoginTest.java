/*
 * One Robolectric test covers guest login, a switch to a new guest, logout followed by the login
 * panel, and a switch through the panel. Each answer is read as an OnLoginCallback message, and
 * the login's tokens are checked against the server through userName.
 */
package com.kwai.game.allinplugin;

import android.Manifest;
import android.app.Activity;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.gametoken.GameTokenManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllInAgentLoginTest {

    @Test
    public void loginGuestLoginAndSwitchAnswerOnLoginCallback() throws Exception {
        Activity game = Unity.start();

        // The storage permission is asked before a login; denied, the login goes on without it.
        Unity.call(AllInAgent.class, "guestLogin");
        // The first permission a login requests must be storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
        // The request is denied, and the login must still succeed.
        Host.answerPermissions(game, false);
        JSONObject guest = Unity.reply("OnLoginCallback");
        assertEquals(0, guest.getInt("code"));
        String id = guest.getString("userId");
        // A guest's name is "Guest" followed by its userId.
        assertEquals("Guest" + id, userName(guest));

        // A switch to a new guest logs the old one out at the server.
        Unity.call(AllInAgent.class, "switchAccountLogin", true);
        JSONObject switched = Unity.reply("OnLoginCallback");
        assertEquals(0, switched.getInt("code"));
        assertNotEquals(id, switched.getString("userId"));
        // After the switch the old guest's token is no longer accepted, so its name comes back
        // empty.
        assertEquals("", userName(guest));

        // Logged out, login() shows the panel once the permission is answered; the user takes its guest route.
        Unity.call(AllInAgent.class, "logout");
        // The logout answer is read only to remove it before login.
        Unity.reply("OnLogoutCallback");
        Unity.call(AllInAgent.class, "login");
        Host.answerPermissions(game, true);
        // The panel's guest route is the view with id tourist_tv.
        Host.view(game, "tourist_tv").performClick();
        JSONObject tourist = Unity.reply("OnLoginCallback");
        assertEquals(0, tourist.getInt("code"));
        assertEquals("Guest" + tourist.getString("userId"), userName(tourist));

        // A switch to a chosen account shows the panel too.
        Unity.call(AllInAgent.class, "switchAccountLogin", false);
        Host.view(game, "tourist_tv").performClick();
        // The panel's guest route creates a new account, so the userId must change.
        assertNotEquals(tourist.getString("userId"), Unity.reply("OnLoginCallback").getString("userId"));
    }

    /** The name that the stand-in gives the logged-in account, or "" when it does not take the token. */
    static String userName(JSONObject login) throws Exception {
        return GameTokenManager.fetchUserName(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId(),
                login.getString("userId"), login.getString("token"));
    }
}
