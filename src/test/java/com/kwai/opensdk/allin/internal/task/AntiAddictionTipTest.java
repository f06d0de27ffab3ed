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
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        Host.gameController.pause().stop();
        Host.gameController.restart().resume();
        Host.view(game, "tv_dialog_ok");
        assertTrue(delegate.heard.contains("update 1"));
        assertEquals("Play time for today is used up.",
                ((TextView) ResourceManager.findViewByName(game, "tv_dialog_message")).getText().toString());
        assertFalse(ResourceManager.findViewByName(game, "close_btn").isShown());

        ResourceManager.findViewByName(game, "tv_dialog_ok").performClick();
        assertEquals("forceLogout", delegate.heard.get(delegate.heard.size() - 1));
        assertFalse(OverlayManager.hasOverlays());
    }
}
