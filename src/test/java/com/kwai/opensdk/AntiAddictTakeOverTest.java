/*
 * The SDK's anti-addiction heartbeat pauses while the game takes the requests over and resumes
 * when they are handed back. A visitor login supplies the token. Host.server is then given one
 * second of play time left, and status() reads the addiction status from the server's user-status
 * endpoint. It expects 0 after a taken-over background trip and 1 once the SDK beats again after
 * the hand-back.
 */
package com.kwai.opensdk;

import android.app.Activity;

import com.kwai.game.example.Host;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.login.KwaiLoginType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictTakeOverTest {

    /**
     * Set by the test's login and read by status() to build its query, so status() needs the login
     * to have run first.
     */
    private GameToken token;

    /** The SDK beats for the game unless the game takes the anti-addiction requests over. */
    @Test
    public void sdkHeartbeatStopsOnlyWhenTheGameTakesOver() throws Exception {
        Activity game = Host.start();
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        Heard login = new Heard();
        api.registerLoginListener(login);
        api.login(game, KwaiLoginType.VISITOR);
        token = (GameToken) login.next();

        // Taken over: a trip to the background and back sends no beat, so a second of play is not counted.
        api.takeOverAntiAddictRequest(true);
        Host.server.setPlayTimeLeft(token.getGameId(), 1);
        // Pausing and stopping, then restarting and resuming, takes the game activity to the
        // background and back.
        Host.gameController.pause().stop();
        Host.gameController.restart().resume();
        // 1500 ms of main-looper time lets any beat reach the server before the status is read.
        Host.settle(1500);
        assertEquals(0, status());

        // Handed back: the SDK beats at once and the second is counted.
        Host.server.setPlayTimeLeft(token.getGameId(), 1);
        // The allowance is reset to one second first, so the count starts from the same point as
        // before.
        api.takeOverAntiAddictRequest(false);
        Host.settle(1500);
        assertEquals(1, status());
    }

    /** The game's own user-status request (a beat too): the addiction status the stand-in answers. */
    private int status() throws Exception {
        // The query carries the app id and the logged-in token's game id and game token.
        URL url = new URL(Host.server.url() + "/game/user-status?app_id=" + KwaiAPIFactory.getAppId()
                + "&game_id=" + token.getGameId() + "&game_token=" + token.getGameToken());
        try (InputStream in = url.openStream()) {
            // The \A delimiter makes Scanner return the whole response body as one token.
            String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            // The status sits at actions.addiction.status in the reply.
            return new JSONObject(body).getJSONObject("actions").getJSONObject("addiction").getInt("status");
        }
    }
}
