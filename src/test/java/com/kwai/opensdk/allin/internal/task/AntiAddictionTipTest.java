package com.kwai.opensdk.allin.internal.task;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.kwai.game.Unity;
import com.kwai.game.allinplugin.AllInAgent;
import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;
import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.internal.overlay.AntiAddictionHostingManager;
import com.kwai.opensdk.allin.internal.overlay.OverlayManager;
import com.kwai.opensdk.common.util.ResourceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTipTest {

    private final List<String> calls = new ArrayList<>();

    @Test
    public void playTimeUsedUpShowsTheTipWhoseButtonLogsOut() throws Exception {
        final Activity game = Host.start();
        final List<String> messages = new ArrayList<>();
        Unity.call(AllInAgent.class, "init", true, "");
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Unity.takeMessages().isEmpty();
            }
        }));
        Unity.call(AllInAgent.class, "guestLogin");
        Host.answerPermissions(game, true);
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Host.launchNext();
                messages.addAll(Unity.takeMessages());
                return messages.toString().contains("OnLoginCallback");
            }
        }));
        String line = messages.get(messages.size() - 1);
        String guest = new JSONObject(line.substring(line.indexOf(' ') + 1)).getString("userId");
        AntiAddictionHostingManager.setDelegate(new AllInAntiAddictDelegate() {
            @Override
            public void didAddictInfoUpdate(AntiAddictInfo info) {
                calls.add("update " + info.getStatus());
            }

            @Override
            public boolean isGaming() {
                return false;
            }

            @Override
            public void forceLogout() {
                calls.add("forceLogout");
            }
        });

        // The guest's play time runs out; the user leaves the game and comes back.
        Host.server.setPlayTimeLeft(guest, 0);
        Host.gameController.pause().stop();
        Host.gameController.restart().resume();
        final int ok = ResourceManager.findIdByName(game, "tv_dialog_ok");
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View button = game.getWindow().getDecorView().findViewById(ok);
                return button != null && button.isShown();
            }
        }));
        assertTrue(calls.contains("update 1"));
        assertEquals("Play time for today is used up.", text(game, "tv_dialog_message"));
        assertFalse(game.getWindow().getDecorView().findViewById(ResourceManager.findIdByName(game, "close_btn")).isShown());

        game.getWindow().getDecorView().findViewById(ok).performClick();
        assertEquals("forceLogout", calls.get(calls.size() - 1));
        assertFalse(OverlayManager.hasOverlays());
    }

    private static String text(Activity game, String name) {
        return ((TextView) game.getWindow().getDecorView().findViewById(ResourceManager.findIdByName(game, name))).getText().toString();
    }
}
