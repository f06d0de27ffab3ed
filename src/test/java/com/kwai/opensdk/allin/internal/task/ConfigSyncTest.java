/*
 * Checks that the options, ad config and A/B config the server returns reach their getters. After
 * init with ad types 1 and 2, the sync must set live mode 1, enable A/B test and feedback, leave
 * the pay-unsuited OS unset and build an ad config. A/B values stay null until the game enables
 * them and a return to the foreground fetches them. The change listener then hears the changed
 * key, and disabling A/B hides the values again.
 */
package com.kwai.opensdk.allin.internal.task;

import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.model.AdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ConfigSyncTest {

    @Test
    public void optionsAdAndABConfigFromTheServerReachTheGetters() throws Exception {
        Host.start();
        AllInSDKClient.init(true, new Heard(), "", new int[]{1, 2});
        assertTrue(Host.await(() -> ConfigSyncTask.getLiveMode() == 1));
        assertTrue(ConfigSyncTask.isAbTestEnabled());
        assertTrue(ConfigSyncTask.isFeedbackEnabled());
        assertNull(ConfigSyncTask.getPayUnsuitedOs());
        AdConfig ad = ConfigSyncTask.getAdConfig();
        assertEquals(1, ad.type);
        // The types passed to init, 1 and 2, come back as the ad config's type list.
        assertEquals(Arrays.asList(1, 2), ad.types);
        assertTrue(ad.adDrifts.get(1).getBoolean("enable"));

        // A/B values answer once the game enables them, after the fetch that a return to the foreground starts
        List<String> changed = new ArrayList<>();
        ABConfigClient.getInstance().setChangeListener(keys -> changed.addAll(keys));
        ABConfigClient.getInstance().setEnable(true);
        // Enabling alone fetches nothing, so the value is still null right after.
        assertNull(ABConfigTask.getInstance().getValue("ab_group"));
        Host.gameController.pause().stop();
        Host.settle(50);
        Host.gameController.restart().resume();
        assertTrue(Host.await(() -> ABConfigTask.getInstance().getValue("ab_group") != null));
        assertEquals("default", ABConfigTask.getInstance().getValue("ab_group"));
        assertEquals(true, ABConfigTask.getInstance().getValue("ab_task_enable"));
        // Only ab_group is reported as changed, even though ab_task_enable also holds a value.
        assertEquals(Collections.singletonList("ab_group"), changed);
        ABConfigClient.getInstance().setEnable(false);
        // With A/B disabled, the getter answers null again for a key it held a moment ago.
        assertNull(ABConfigTask.getInstance().getValue("ab_group"));
    }
}
