/*
 * Drives the anti-addiction answers through the API object directly, with no plugin layer, and
 * prints the tip the SDK shows and what the registered anti-addiction listener receives. Host
 * starts the app and installs the partner app. Each case then logs an account in through logIn,
 * sets its remaining play time on Host.server, and sends the app to the background and back so
 * that the heartbeats run. Both Heard objects live for the whole run, so each case logs off before
 * the next login, and the anti-addiction one is drained or cleared before a case prints it whole.
 */
package com.kwai.game.example;

import android.app.Activity;
import android.widget.TextView;

import com.kwai.opensdk.Heard;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.login.KwaiLoginType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.kwai.game.example.UnityExample.print;

/**
 * A game that calls IKwaiAPI itself, without the Unity plugin: the anti-addiction answers of
 * the heartbeat and of the game's own requests, and what the game's GameAntiAddictListener hears.
 * Run it with: mvn -q test -Dtest=GameAntiAddictExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameAntiAddictExample {

    /**
     * The answer the game hands the SDK in the take-over case, parsed by
     * AddictionInfo.toAddictionInfo; canClose is false in it.
     */
    private static final String STOP = "{\"status\":1,\"message\":\"Play time for today is used up.\",\"canClose\":false}";

    private Activity game;
    private IKwaiAPI api;
    private final Heard login = new Heard();
    private final Heard heard = new Heard();

    @Test
    public void run() throws Exception {
        game = Host.start();
        Host.installPartnerApp();
        api = KwaiAPIFactory.createKwaiAPI();
        api.registerLoginListener(login);
        api.registerGameAntiAddictListener(heard);
        // Both accounts are verified before any login, so logIn reaches its token without a
        // certification step; the case headers treat the first as a minor and the second as an
        // adult.
        Host.server.verifyRealName("13800000016", "Li Si", "110101201201011234");
        Host.server.verifyRealName("13800000018", "Zhang San", "110101199001011234");

        System.out.println("== a certified minor with no play time left; the app goes to the background and back");
        String minor = logIn("13800000016");
        // The game id that logIn returned is kept, so the last case can give this same account
        // time back after another account has logged in.
        Host.server.setPlayTimeLeft(minor, 0);
        backgroundAndBack();
        // Host.view waits up to 10 s and returns null when the tip never shows, so a missing tip
        // ends the run on the next line with a NullPointerException.
        TextView ok = (TextView) Host.view(game, "tv_dialog_ok");
        print("tip shows", text("tv_dialog_message") + " | button " + ok.getText());
        ok.performClick();
        print("the game heard", heard.next());
        api.logoff();

        System.out.println("== the same with enableCustomUI(true)");
        api.enableCustomUI(true);
        logIn("13800000016");
        backgroundAndBack();
        // heard.heard is printed whole here, so it holds every answer the listener got in this
        // case, none of which were taken with next().
        nothingShown("the game heard, once for the login's answer and once for each heartbeat's");
        // Cleared because the later cases also print heard.heard whole; without this their lines
        // would repeat this case's answers.
        heard.heard.clear();
        api.logoff();
        // Turned back off so that the later cases get the SDK's own tip again.
        api.enableCustomUI(false);

        System.out.println("== take-over: the game sends the requests and hands the SDK the answer");
        // No login here: the answer handed over on the next line is what brings up the tip, with
        // no heartbeat involved.
        api.takeOverAntiAddictRequest(true);
        api.setAntiAddictResponseIfTakeOver(AddictionInfo.toAddictionInfo(new JSONObject(STOP)));
        ok = (TextView) Host.view(game, "tv_dialog_ok");
        print("tip shows", text("tv_dialog_message") + " | button " + ok.getText());
        ok.performClick();
        print("the game heard", heard.next());
        // Take-over is off again, so the heartbeats of the next cases are answered by Host.server.
        api.takeOverAntiAddictRequest(false);

        System.out.println("== an adult with no play time left");
        // logIn returns the game id that setPlayTimeLeft keys on, so the time is set on the
        // account that just logged in.
        Host.server.setPlayTimeLeft(logIn("13800000018"), 0);
        backgroundAndBack();
        nothingShown("the game heard");
        api.logoff();

        System.out.println("== a minor with play time left");
        // The time is set before the login, on the id kept in the first case.
        Host.server.setPlayTimeLeft(minor, 3600);
        logIn("13800000016");
        backgroundAndBack();
        nothingShown("the game heard");
    }

    /**
     * Looks the view up once, without Host.view's wait, so it reports what is on screen right
     * after backgroundAndBack's settle.
     */
    private void nothingShown(String heardWhat) {
        print("tip shown", ResourceManager.findViewByName(game, "tv_dialog_ok") != null);
        print(heardWhat, heard.heard);
    }

    /** The account of this phone logs in through the partner app; returns its game id. */
    private String logIn(String phone) throws Exception {
        // The login waits on the partner app: partnerAppAgrees answers the request that login
        // started, and only then does the login listener get the token.
        api.login(game, KwaiLoginType.APP);
        Host.partnerAppAgrees(phone);
        return ((GameToken) login.next()).getGameId();
    }

    /** The user leaves the game and comes back; the heartbeats meanwhile are answered. */
    private void backgroundAndBack() throws Exception {
        // Pause then stop, restart then resume, in the order Android runs them; settle(1000) gives
        // the heartbeat requests a second of main-looper and background time to be answered.
        Host.gameController.pause().stop();
        Host.gameController.restart().resume();
        Host.settle(1000);
    }

    private String text(String name) {
        return ((TextView) ResourceManager.findViewByName(game, name)).getText().toString();
    }
}
