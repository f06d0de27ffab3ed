/*
 * Checks the tip shown when the guest's play time runs out. The time is set to zero on the server,
 * and the game activity then goes to the background and back. That makes the SDK show the used-up
 * message without a close button. A second activity opened while the tip is up shows it as well
 * and drops its overlay when destroyed. Tapping OK on the game screen reports forceLogout to the
 * delegate and removes all overlays.
 */
package com.kwai.opensdk.allin.internal.task;

import android.app.Activity;
import android.widget.TextView;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.internal.overlay.AntiAddictionHostingManager;
import com.kwai.opensdk.allin.internal.overlay.OverlayManager;
import com.kwai.opensdk.common.util.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTipTest {

    @Test
    public void playTimeUsedUpShowsTheTipWhoseButtonLogsOut() throws Exception {
        Activity game = Unity.start();
        String guest = Unity.guestLogin().getString("userId");
        Heard delegate = new Heard();
        AntiAddictionHostingManager.setDelegate(delegate);

        // The guest's play time runs out; the user leaves the game and comes back.
        Host.server.setPlayTimeLeft(guest, 0);
        // Leaving and returning to the foreground is what starts the new status check here.
        Host.gameController.pause().stop();
        Host.gameController.restart().resume();
        Host.view(game, "tv_dialog_ok");
        assertTrue(delegate.heard.contains("update 1"));
        assertEquals("Play time for today is used up.",
                ((TextView) ResourceManager.findViewByName(game, "tv_dialog_message")).getText().toString());
        // With no close button, OK is the only way out of the tip.
        assertFalse(ResourceManager.findViewByName(game, "close_btn").isShown());
        // Another screen opened meanwhile shows the tip too; once it is closed, its overlay goes with it.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        assertNotNull(Host.view(other.get(), "tv_dialog_ok"));
        other.pause().stop().destroy();
        // Destroying the activity must release its overlay, so none stays bound to a closed
        // screen.
        assertNull(OverlayManager.find(other.get()));

        ResourceManager.findViewByName(game, "tv_dialog_ok").performClick();
        assertEquals("forceLogout", delegate.heard.get(delegate.heard.size() - 1));
        // Logging out through the tip leaves no overlay on any activity.
        assertFalse(OverlayManager.hasOverlays());
    }
}
