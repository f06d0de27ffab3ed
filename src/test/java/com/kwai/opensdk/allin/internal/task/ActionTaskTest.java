/*
 * Checks that anti-addiction status syncs ignore stale answers. The delegate records each status
 * update. The test holds the server's answer to one sync, lets a newer sync answer first with the
 * play time used up, then releases the old answer, which must change nothing. The same held-answer
 * setup then shows that an answer arriving after logout is dropped too.
 */
package com.kwai.opensdk.allin.internal.task;

import android.app.Activity;

import com.kwai.game.Unity;
import com.kwai.game.allinplugin.AllInAgent;
import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.internal.overlay.AntiAddictionHostingManager;
import com.kwai.opensdk.common.util.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActionTaskTest {

    @Test
    public void onlyTheLastRequestsAnswerIsAppliedAndNoneAfterLogout() throws Exception {
        Activity game = Unity.start();
        final Heard delegate = new Heard();
        AntiAddictionHostingManager.setDelegate(delegate);
        String guest = Unity.guestLogin().getString("userId");
        assertTrue(Host.await(() -> delegate.heard.contains("update 0")));
        Host.settle(200);
        // The login's own sync sends "update 0"; clearing after a short settle leaves only what
        // the later syncs cause.
        delegate.heard.clear();

        // The earlier request's answer (time left) comes back after the later one's (time used up).
        Host.server.holdNext("/game/user-status");
        AntiAddictionHostingManager.syncStatus();
        // Waiting until the server holds the request makes sure the first sync is in flight before
        // the second one starts.
        assertTrue(Host.await(Host.server::holding));
        Host.server.setPlayTimeLeft(guest, 0);
        AntiAddictionHostingManager.syncStatus();
        assertTrue(Host.await(() -> delegate.heard.contains("update 1")));
        Host.server.release();
        Host.settle(300);
        // Had the released, earlier answer been applied, a second update with time left would
        // follow "update 1".
        assertEquals(Collections.singletonList("update 1"), delegate.heard);
        // The later answer's used-up state is what keeps the tip's OK button on screen.
        assertTrue(ResourceManager.findViewByName(game, "tv_dialog_ok").isShown());

        // An answer that comes back after the logout.
        Host.server.holdNext("/game/user-status");
        AntiAddictionHostingManager.syncStatus();
        assertTrue(Host.await(Host.server::holding));
        Unity.call(AllInAgent.class, "logout");
        assertEquals(0, Unity.reply("OnLogoutCallback").getInt("code"));
        Host.settle(200);
        Host.server.release();
        Host.settle(300);
        // Still one entry: the answer released after logout added nothing.
        assertEquals(Collections.singletonList("update 1"), delegate.heard);
    }
}
