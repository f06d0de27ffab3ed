/*
 * Covers two ways the game is told a player must stop. In the first, a minor logs in through the
 * partner app Host installs and passes certification. A background trip with zero play time left
 * then raises the SDK's tip, and only its OK button reports onForceLogout and clears the overlay.
 * In the second, custom UI is on and requests are taken over, so the game feeds responses in
 * itself. Status 0 stays silent, and status 1 reports onForceLogout at once with no overlay.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.widget.TextView;

import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.internal.overlay.OverlayManager;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.login.KwaiLoginType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GameAntiAddictTest {

    /** A certified minor with no play time left: the heartbeat's tip, whose button logs the player out. */
    @Test
    public void noPlayTimeLeftShowsTheTipWhoseButtonLogsOut() throws Exception {
        Activity game = Host.start();
        Host.installPartnerApp();
        Host.server.verifyRealName("13800000016", "Li Si", "110101201201011234");
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        // One Heard serves as both login and anti-addiction listener, so its list holds both kinds
        // of event in arrival order.
        Heard heard = new Heard();
        api.registerLoginListener(heard);
        api.registerGameAntiAddictListener(heard);
        api.login(game, KwaiLoginType.APP);
        // The login token arrives only after the partner app agrees for this phone.
        assertTrue(Host.partnerAppAgrees("13800000016"));
        GameToken minor = (GameToken) heard.next();
        // A certification that succeeds syncs the status: the heartbeat goes on.
        api.startUserCertification(game, heard);
        assertEquals("success", heard.next());

        // Zero play time left is set for this game id after certification.
        Host.server.setPlayTimeLeft(minor.getGameId(), 0);
        Host.gameController.pause().stop();
        Host.gameController.restart().resume();
        // Both beats, the background's and the foreground's, are answered before the tap.
        Host.settle(1000);
        // Host.view finds the tip's OK button; the message shown with it is checked next.
        TextView ok = (TextView) Host.view(game, "tv_dialog_ok");
        assertEquals("Play time for today is used up.",
                ((TextView) ResourceManager.findViewByName(game, "tv_dialog_message")).getText().toString());
        // Showing the tip tells the listener nothing; only the tap does.
        assertTrue(heard.heard.isEmpty());
        ok.performClick();
        assertEquals("onForceLogout", heard.next());
        // After the tap no overlay remains.
        assertFalse(OverlayManager.hasOverlays());
    }

    /** The game draws its own UI and sends the requests itself: no tip, and only a stop tells the listener. */
    @Test
    public void customUiHearsOnlyAStopWithoutATip() throws Exception {
        Host.start();
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        Heard heard = new Heard();
        api.registerGameAntiAddictListener(heard);
        api.enableCustomUI(true);
        // Once requests are taken over, the SDK acts only on responses passed to
        // setAntiAddictResponseIfTakeOver.
        api.takeOverAntiAddictRequest(true);
        api.setAntiAddictResponseIfTakeOver(AddictionInfo.toAddictionInfo(new JSONObject("{\"status\":0}")));
        // A status 0 response tells the listener nothing.
        assertTrue(heard.heard.isEmpty());
        // Status 1 with canClose false sends onForceLogout straight to the listener.
        api.setAntiAddictResponseIfTakeOver(AddictionInfo.toAddictionInfo(
                new JSONObject("{\"status\":1,\"message\":\"Play time for today is used up.\",\"canClose\":false}")));
        assertEquals("onForceLogout", heard.next());
        // With custom UI, no tip overlay is left behind.
        assertFalse(OverlayManager.hasOverlays());
    }
}
