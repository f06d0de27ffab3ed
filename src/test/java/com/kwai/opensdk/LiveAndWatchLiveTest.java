/*
 * Drives the live and watch-live grant flows under Robolectric. One Heard object is registered as
 * the login, live and watch-live listener, so every callback lands in one queue that heard.next()
 * reads in order. A visitor login comes first because its GameToken supplies the game token and
 * game id that every later request passes. The steps depend on their order: the grant made by the
 * first phone login is what lets the repeated request answer without a panel, and changeLiveUser
 * then replaces that grant. requestLive takes the token before the id, while changeLiveUser and
 * requestWatchLive take the id before the token.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.view.View;

import com.kwai.game.example.Host;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.KwaiLoginType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveAndWatchLiveTest {

    @Test
    public void liveAndWatchLiveAnswerTheirListeners() throws Exception {
        Activity game = Host.start();
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        Heard heard = new Heard();
        api.registerLoginListener(heard);
        api.registerLiveListener(heard);
        api.registerWatchLiveListener(heard);
        api.login(game, KwaiLoginType.VISITOR);
        // Blocks until the login callback arrives; the cast fails the test if something other than
        // a GameToken comes first, such as an error string.
        GameToken player = (GameToken) heard.next();

        // Not yet granted: the live panel asks the user, who grants it with a phone account. Asked
        // again while it shows, a new panel takes its place.
        api.requestLive(game, player.getGameToken(), player.getGameId());
        // Holds the phone field of the first panel as final so the callable below can check that
        // this exact view stops being shown once the second request has replaced the panel.
        final View first = Host.view(game, "phone_num_input_edt");
        api.requestLive(game, player.getGameToken(), player.getGameId());
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !first.isShown();
            }
        }));
        assertNotNull(Host.smsLogin(game, "13800000021"));
        LiveInfo live = (LiveInfo) heard.next();
        assertEquals(1, live.getResultCode());
        // The name is built from the id that the result carries, so a user id of 7 must come with
        // the name User7.
        assertEquals("User" + live.getUserId(), live.getUserName());
        // Granted: the next request answers at once with the same account.
        api.requestLive(game, player.getGameToken(), player.getGameId());
        assertEquals(live.getUserId(), ((LiveInfo) heard.next()).getUserId());
        // changeLiveUser always asks: another phone account takes the grant over.
        api.changeLiveUser(game, player.getGameId(), player.getGameToken());
        assertNotNull(Host.smsLogin(game, "13800000022"));
        LiveInfo changed = (LiveInfo) heard.next();
        api.requestLive(game, player.getGameToken(), player.getGameId());
        assertEquals(changed.getUserId(), ((LiveInfo) heard.next()).getUserId());
        // Comparing with the first grant proves that the second phone number produced a different
        // account rather than returning the old grant again.
        assertNotEquals(live.getUserId(), changed.getUserId());

        // The activity that asks finishes while the grant is looked up: the listener hears why.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Holding the token lookup keeps the request in flight, so the activity can be finished at
        // a known point between asking and answering. Waiting on holding() makes sure the request
        // has reached the server before finish() runs.
        Host.server.holdNext("/game/watch-live/token");
        api.requestWatchLive(other, player.getGameId(), player.getGameToken());
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.server.holding();
            }
        }));
        other.finish();
        Host.server.release();
        // This failure reaches the listener as a code-and-message string, not as a LiveInfo.
        assertEquals("1012 activity is finish or is null", heard.next());

        // Watch-live is granted on its own; its service token refreshes the grant.
        api.requestWatchLive(game, player.getGameId(), player.getGameToken());
        assertNotNull(Host.smsLogin(game, "13800000023"));
        LiveInfo watch = (LiveInfo) heard.next();
        assertEquals(1, watch.getResultCode());
        LiveInfo refreshed = api.refreshWatchLive(game, "stream-1", watch.getServiceToken(), "{}");
        assertEquals(watch.getUserId(), refreshed.getUserId());
        // An empty service token gives a result with code -1001 instead of throwing, while an
        // empty JSON argument makes the call return null, so callers have to check for both.
        assertEquals(-1001, api.refreshWatchLive(game, "stream-1", "", "{}").getResultCode());
        assertNull(api.refreshWatchLive(game, "stream-1", watch.getServiceToken(), ""));

        // With the partner app, a panel that took another's place gets the app's grant.
        Host.installPartnerApp();
        api.changeLiveUser(game, player.getGameId(), player.getGameToken());
        // This lookup only waits for the first panel's login button. The second changeLiveUser
        // call then puts a new panel in its place, and the click goes to the newer panel's button.
        Host.view(game, "kwai_login_btn");
        api.changeLiveUser(game, player.getGameId(), player.getGameToken());
        Host.view(game, "kwai_login_btn").performClick();
        assertTrue(Host.partnerAppAgrees("13800000024"));
        assertEquals(1, ((LiveInfo) heard.next()).getResultCode());
    }
}
