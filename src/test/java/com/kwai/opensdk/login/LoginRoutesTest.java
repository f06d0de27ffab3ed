/*
 * Goes through each login route of the API and checks what the registered login listener receives.
 * Without the partner app, APP login fails with 1003, and stand-alone login yields a stand-alone,
 * non-guest token. A plain login while logged in refreshes the token for the same game id. After
 * logoff, the login panel offers phone and guest but not the app; closing it answers 1002, and the
 * guest button gives a new guest id. Last, with the app installed, a login answer delivered to an
 * activity called by another package is refused.
 */
package com.kwai.opensdk.login;

import android.app.Activity;
import android.content.Intent;

import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.view.ViewStackContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginRoutesTest {

    @Test
    public void eachRouteAnswersTheLoginListeners() throws Exception {
        Activity game = Host.start();
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        Heard login = new Heard();
        // Every route below answers through this one listener, read back in order with next.
        api.registerLoginListener(login);

        // The partner app is not installed.
        api.login(game, KwaiLoginType.APP);
        assertEquals("1003 kwai app not install or not support", login.next());

        api.login(game, KwaiLoginType.STAND_ALONE);
        GameToken standAlone = (GameToken) login.next();
        assertTrue(standAlone.isStandAlone());
        assertFalse(standAlone.isTourist());
        String id = standAlone.getGameId();
        String token = standAlone.getGameToken();

        // Logged in: a silent refresh keeps the account and its kind.
        api.login(game);
        GameToken refreshed = (GameToken) login.next();
        assertEquals(id, refreshed.getGameId());
        // The refresh must issue a new token while keeping the game id and the stand-alone kind.
        assertNotEquals(token, refreshed.getGameToken());
        assertTrue(refreshed.isStandAlone());

        // Logged out: the panel offers the phone number and the guest, not the missing app.
        api.logoff();
        api.login(game);
        Host.view(game, "tourist_tv");
        assertTrue(ResourceManager.findViewByName(game, "phone_num_input_edt").isShown());
        // The app button stays hidden because the partner app is still missing at this point.
        assertFalse(ResourceManager.findViewByName(game, "kwai_login_btn").isShown());
        // The panel is kept so that its response handler can be called after it has closed.
        LoginView panel = (LoginView) ViewStackContainer.getCurrent().peek();
        ResourceManager.findViewByName(game, "close_btn").performClick();
        assertEquals("1002 login cancel by user", login.next());
        // A request that answers nothing after the panel closed is only logged.
        panel.onLoginResponse(null);

        api.login(game);
        Host.view(game, "tourist_tv").performClick();
        GameToken tourist = (GameToken) login.next();
        assertTrue(tourist.isTourist());
        // A guest login creates a different account from the stand-alone one.
        assertNotEquals(id, tourist.getGameId());

        // With the partner app installed, a login answer that another app started for its result is not taken.
        Host.installPartnerApp();
        Activity handler = Robolectric.buildActivity(Activity.class).setup().get();
        // A calling package other than the partner app is what makes handleResponse refuse the
        // answer.
        shadowOf(handler).setCallingPackage("com.other.app");
        Intent answer = new Intent().putExtra("kwai_command", "kwai.login")
                .putExtra("kwai_response_error_code", 1).putExtra("kwai_response_code", "code");
        assertFalse(api.handleResponse(answer, handler));
    }
}
