/*
 * Drives two notification calls of AllInAgent against a started host activity.
 * checkNotificationLimit reports whether the app's notifications are enabled.
 * jumpToNotificationSettings starts the system's per-app notification settings screen for the host
 * package.
 */
package com.kwai.game.allinplugin;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllInAgentNotificationTest {

    @Test
    public void notificationStateAndSettings() throws Exception {
        Activity game = Host.start();
        assertEquals(true, Unity.call(AllInAgent.class, "checkNotificationLimit"));
        // Robolectric's shadow switches notifications off, so the same call must now return false.
        shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals(false, Unity.call(AllInAgent.class, "checkNotificationLimit"));

        Unity.call(AllInAgent.class, "jumpToNotificationSettings");
        // The settings screen is read back as the next activity the application was asked to
        // start.
        Intent settings = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The package extra must name the host app's package.
        assertEquals("com.kwai.game.shop", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
