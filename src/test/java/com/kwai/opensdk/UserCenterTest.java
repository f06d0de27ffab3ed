/*
 * Checks the user centre page and the float ball, both through the direct API and through the
 * AllInSDKClient and UserPlugin layer. Before login neither entry point opens anything. After a
 * visitor login each one starts KwaiWebViewActivity with the URL that WebUrlBuilder builds from
 * the app id, game id, game token and change flag. The second half feeds raw touch events to the
 * ball's root view to check placement, fading, tapping, snapping to an edge after a drag, and
 * closing by dragging onto the trash target. These steps must run in order, because each one
 * relies on where and in what state the previous step left the ball.
 */
package com.kwai.opensdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.model.ReportModel;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.WebUrlBuilder;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.view.FloatViewWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserCenterTest {

    /**
     * Pops the next activity start recorded by the application shadow. It returns null when
     * nothing was started, which the test uses to prove that a tap or call opened no page.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The player's finger on the float ball, at screen position x, y. */
    private static void touch(View ball, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, so a DOWN/UP pair reads as an instant tap; a drag
        // is made by sleeping between calls. Dispatching to the root view sends the event through
        // the ball's own window.
        ball.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Where the float ball's window is, from the top of the screen. */
    private static int y(FloatViewWindow window) {
        // Reads the y offset from the window's layout params, which is the value the window
        // manager uses to place the ball.
        return ((WindowManager.LayoutParams) window.getContentView().getRootView().getLayoutParams()).y;
    }

    @Test
    public void userCentreAndFloatBallForALoggedInUser() throws Exception {
        final Activity game = Host.start();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Heard heard = new Heard();
        AllInSDKClient.init(true, heard, "", null);
        // init answers on the listener before anything else. That value has to be consumed here so
        // that later heard.next() calls read the events that follow.
        assertEquals("ks", heard.next());
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();

        api.showUserCenter(game);
        // Without a login neither the user centre nor the ball opens. The settle below lets any
        // posted work run, so a delayed start would still be caught by nextStarted().
        assertFalse(api.showFloatView(game));
        Host.settle(20);
        assertNull(nextStarted());

        AllInSDKClient.login(heard, UserType.Login.VISITOR);
        // The login result is discarded; the token is read from KwaiAPIFactory afterwards.
        heard.next();
        GameToken token = KwaiAPIFactory.getGameToken();
        String userCentre = WebUrlBuilder.buildUserCenterUrl(KwaiAPIFactory.getAppId(), token.getGameId(),
                token.getGameToken(), WebUrlBuilder.formatHasChange(KwaiAPIFactory.getHasChange()));
        api.showUserCenter(game);
        Intent page = nextStarted();
        assertEquals(KwaiWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(userCentre, page.getStringExtra(KwaiWebViewActivity.EXTRA_URL));
        // The allin layer's address of the same page.
        assertTrue(Constant.getKsUserCenterUrl().startsWith(userCentre.substring(0, userCentre.indexOf('?') + 1)));
        assertEquals(KwaiWebViewActivity.REQUEST_CODE_USER_CENTER, page.getIntExtra(KwaiWebViewActivity.EXTRA_REQUEST_CODE, 0));

        UserPlugin.getInstance().showAccountCenter(game);
        Host.settle(20);
        assertEquals(userCentre, nextStarted().getStringExtra(KwaiWebViewActivity.EXTRA_URL));
        UserPlugin.getInstance().reportExtraData(new ReportModel());
        assertEquals("1004 This method does not support", heard.next());

        // The ball shows first at the corner that the game set, and keeps it once it has faded at
        // the side; a tap on the faded ball only restores it.
        api.setFloatViewInitLocation(FloatViewInitLocation.LEFT_BOTTOM);
        UserPlugin.getInstance().showFloat(game);
        Host.settle(20);
        int bottom = y(FloatViewWindow.getInstance(game));
        // LEFT_BOTTOM puts the ball below the middle of the screen. That y is kept to check that
        // it survives closing and showing the ball again.
        assertTrue(bottom > FloatViewWindow.getScreenHeight(game) / 2);
        // Six seconds of settling lets the ball fade at the side before it is closed and shown
        // again.
        Host.settle(6000);
        AllInSDKClient.closeFloat();
        UserPlugin.getInstance().showFloat(game);
        Host.settle(20);
        FloatViewWindow window = FloatViewWindow.getInstance(game);
        assertTrue(window.isShowing());
        assertEquals(bottom, y(window));
        View ball = window.getContentView();
        // The first tap on the faded ball only restores it, so nextStarted() stays null; the
        // second tap opens the user centre.
        touch(ball, MotionEvent.ACTION_DOWN, 10, 40);
        touch(ball, MotionEvent.ACTION_UP, 10, 40);
        Host.settle(20);
        assertNull(nextStarted());
        touch(ball, MotionEvent.ACTION_DOWN, 10, 40);
        touch(ball, MotionEvent.ACTION_UP, 10, 40);
        assertEquals(userCentre, nextStarted().getStringExtra(KwaiWebViewActivity.EXTRA_URL));

        touch(ball, MotionEvent.ACTION_DOWN, 10, 40);
        // Waiting 150 ms before the move makes the gesture a drag rather than a tap. Releasing at
        // x 300 leaves the ball at the right edge, so its x equals the screen width minus the ball
        // width, and no page opens.
        Thread.sleep(150);
        touch(ball, MotionEvent.ACTION_MOVE, 200, 200);
        touch(ball, MotionEvent.ACTION_UP, 300, 200);
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) ball.getRootView().getLayoutParams();
        assertEquals(FloatViewWindow.getScreenWidth(game) - ball.getWidth(), at.x);
        assertNull(nextStarted());

        AllInSDKClient.closeFloat();
        Host.settle(20);
        assertFalse(window.isShowing());
        UserPlugin.getInstance().showFloat(game);
        Host.settle(20);
        window = FloatViewWindow.getInstance(game);
        assertTrue(window.isShowing());
        ball = window.getContentView();

        touch(ball, MotionEvent.ACTION_DOWN, 300, 200);
        Thread.sleep(150);
        touch(ball, MotionEvent.ACTION_MOVE, 160, 300);
        Host.settle(20);
        // The trash target is looked up in the game's own decor view after the drag has started.
        // Moving onto its centre and releasing there closes the window, after which showFloatView
        // returns false.
        View trash = game.getWindow().getDecorView().findViewById(
                game.getResources().getIdentifier("close_iv", "id", game.getPackageName()));
        int[] where = new int[2];
        trash.getLocationOnScreen(where);
        touch(ball, MotionEvent.ACTION_MOVE, where[0] + trash.getWidth() / 2, where[1] + trash.getHeight() / 2);
        touch(ball, MotionEvent.ACTION_UP, where[0] + trash.getWidth() / 2, where[1] + trash.getHeight() / 2);
        assertFalse(window.isShowing());
        assertFalse(api.showFloatView(game));
    }
}
