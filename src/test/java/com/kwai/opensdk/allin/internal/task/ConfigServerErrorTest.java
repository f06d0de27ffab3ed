/*
 * Checks that config fetches failing on the server leave defaults in place. With the ad drift and
 * A/B endpoints failing, init still sets live mode 1 while the ad config stays null. After the
 * game enables A/B and returns to the foreground, the A/B fetch logs a 503 and every value stays
 * null. Once the endpoint recovers, a connectivity broadcast starts a new fetch that fills the
 * values.
 */
package com.kwai.opensdk.allin.internal.task;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigServerErrorTest {

    /**
     * The A/B config path, made to fail and then restored below.
     */
    private static final String AB = "/game/abtest/client_conf/all";

    @Test
    public void failedFetchesKeepTheDefaultsUntilTheServerAnswers() throws Exception {
        Host.start();
        Host.server.setFailing("/app/ad/drift", true);
        Host.server.setFailing(AB, true);
        AllInSDKClient.init(true, new Heard(), "", new int[]{1, 2});
        assertTrue(Host.await(() -> ConfigSyncTask.getLiveMode() == 1));
        // With the drift path failing, no ad config is stored, even though the other options
        // arrived.
        assertNull(ConfigSyncTask.getAdConfig());

        ABConfigClient.getInstance().setEnable(true);
        Host.gameController.pause().stop();
        Host.settle(50);
        Host.gameController.restart().resume();
        // The failed fetch shows up only as a 503 in the manager's log; no value is stored from
        // it.
        assertTrue(Host.await(() -> ShadowLog.getLogsForTag("All_ABConfigManager").toString().contains("503")));
        assertNull(ABConfigTask.getInstance().getValue("ab_group"));
        assertNull(ABConfigTask.getInstance().getValue("ab_task_enable"));

        // the server is back, and the device reports its network again
        Host.server.setFailing(AB, false);
        // The broadcast reports the network as available again, and that starts the next fetch.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(Host.await(() -> ABConfigTask.getInstance().getValue("ab_group") != null));
        assertEquals(true, ABConfigTask.getInstance().getValue("ab_task_enable"));
    }
}
