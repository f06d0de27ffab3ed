/*
 * Gives each of six listener kinds its own Heard and fires one request of each kind while logged
 * out. Each listener must hear only its own result, and after unregistering, the same requests
 * reach no one. A stand-alone login then yields a token that logoff ends. The SDK drops its token
 * and refuses a logout request, and the server stops resolving the old token to a user name.
 * askAll is the shared trigger for both rounds.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.content.Intent;

import com.kwai.game.example.Host;
import com.kwai.game.shop.kwai.KwaiHandlerActivity;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.game.GameBindKwaiResponse;
import com.kwai.opensdk.gametoken.GameTokenManager;
import com.kwai.opensdk.login.GameLogoutRequest;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.pay.PayParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListenersAndLogoffTest {

    @Test
    public void registeredListenersHearTheirResultsAndLogoffEndsTheToken() throws Exception {
        final Activity game = Host.start();
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        Heard login = new Heard();
        Heard pay = new Heard();
        Heard cash = new Heard();
        Heard bind = new Heard();
        Heard live = new Heard();
        Heard watch = new Heard();
        api.registerLoginListener(login);
        api.registerPayListener(pay);
        api.registerCashListener(cash);
        api.registerBindListener(bind);
        api.registerLiveListener(live);
        api.registerWatchLiveListener(watch);
        askAll(api, game);
        // Each listener's next() returns only what was sent to it, so the SDK keeps the listener
        // kinds apart.
        assertEquals("1003 kwai app not install or not support", login.next());
        assertEquals("2004 pay fail with not login", pay.next());
        assertEquals("100201001 game token is invalid", cash.next());
        // This success comes from the handler activity that askAll starts, not from a request.
        assertEquals("success", bind.next());
        // The live and watch messages begin with a space, which gives the double space after the
        // code.
        assertEquals("1007  gameToken is null", live.next());
        assertEquals("1010  gameToken is null", watch.next());

        api.unRegisterLoginListener(login);
        api.unRegisterPayListener(pay);
        api.unRegisterCashListener(cash);
        api.unReigsterBindListener(bind);
        api.unRegisterLiveListener(live);
        api.unRegisterWatchLiveListener(watch);
        // The same requests again, now with nothing registered.
        askAll(api, game);
        // 500 ms of main-looper time lets any late callback land before the lists are checked
        // empty.
        Host.settle(500);
        for (Heard listener : new Heard[]{login, pay, cash, bind, live, watch}) {
            assertTrue(listener.heard.isEmpty());
        }

        api.registerLoginListener(login);
        api.login(game, KwaiLoginType.STAND_ALONE);
        final GameToken token = (GameToken) login.next();
        // logoff clears the factory's token to null at once.
        api.logoff();
        assertNull(KwaiAPIFactory.getGameToken());
        // Logged out, a logout request sends nothing.
        assertFalse(api.sendRequest(game, new GameLogoutRequest()));
        // Polled, because the check passes only once the server no longer resolves the old token.
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GameTokenManager.fetchUserName(game, KwaiAPIFactory.getAppId(), token.getGameId(),
                        token.getGameToken()).isEmpty();
            }
        }));
    }

    /** One request for each listener, logged out, and a bind result handed to the host's handler activity. */
    private static void askAll(IKwaiAPI api, Activity game) {
        // While logged out, each call below fails with the error that the first round checked.
        api.login(game, KwaiLoginType.APP);
        api.pay(game, new PayParams());
        api.cash(game, "coin_10", 1);
        api.requestLive(game, "", "");
        api.requestWatchLive(game, "", "");
        // Builds the response for a successful bind, with result code 1, and writes it into an
        // intent for KwaiHandlerActivity. Starting that activity passes the result to the bind
        // listener.
        GameBindKwaiResponse bound = new GameBindKwaiResponse();
        bound.setCommand("kwai.bind.success");
        bound.setResultCode(1);
        Intent intent = new Intent(game, KwaiHandlerActivity.class);
        bound.writeToIntent(intent);
        Robolectric.buildActivity(KwaiHandlerActivity.class, intent).setup();
    }
}
