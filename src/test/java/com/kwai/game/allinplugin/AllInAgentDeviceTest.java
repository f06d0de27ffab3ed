/*
 * One Robolectric test checks the device id and channel the plugin returns, then the app helpers
 * before and after a partner package exists. While the package is missing, no activity may start
 * and no exception may escape. Once it is installed, launching by package and by URL must each
 * start exactly the expected activity.
 */
package com.kwai.game.allinplugin;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllInAgentDeviceTest {

    private static final String PARTNER = "com.example.partner";

    @Test
    public void deviceFactsAndOtherApps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Android id set here must come back from getDeviceId with an ANDROID_ prefix.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Host.start();
        assertEquals("ANDROID_a1b2c3d4e5f60718", Unity.call(AllInAgent.class, "getDeviceId"));
        assertEquals("ks", Unity.call(AllInAgent.class, "getChannel"));

        // not installed: nothing opens, and nothing is thrown at Unity
        shadowOf(app).checkActivities(true);
        assertEquals(false, Unity.call(AllInAgent.class, "checkAppIsExist", PARTNER));
        Unity.call(AllInAgent.class, "openAppByPackageName", PARTNER);
        Unity.call(AllInAgent.class, "openAppByUrl", "partner://open?from=shop");
        // null means neither open call started any activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        Host.installApp(PARTNER, "partner");
        assertEquals(true, Unity.call(AllInAgent.class, "checkAppIsExist", PARTNER));
        Unity.call(AllInAgent.class, "openAppByPackageName", PARTNER);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(PARTNER + ".MainActivity", launch.getComponent().getClassName());
        // Only the NEW_TASK bit is checked. Other flags may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Unity.call(AllInAgent.class, "openAppByUrl", "partner://open?from=shop");
        // The URL route must pass the URL through unchanged as the intent data.
        assertEquals("partner://open?from=shop", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
