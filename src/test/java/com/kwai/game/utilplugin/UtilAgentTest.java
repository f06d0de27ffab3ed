/*
 * Exercises UtilAgent against a plain Robolectric activity set as UnityPlayer.currentActivity. It
 * covers a clipboard copy and read-back, the version code and API level, saving an image file into
 * the public Pictures folder, and opening the app's system details settings. Replies to Unity are
 * read through Unity.takeMessages.
 */
package com.kwai.game.utilplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.kwai.game.Unity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilAgentTest {

    @Test
    public void utilitiesAnswerUnity() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        // Messages left over from setup are drained, so later checks see only this test's replies.
        Unity.takeMessages();

        Unity.call(UtilAgent.class, "copyTextToClipboard", "abc");
        assertEquals("abc", Unity.call(UtilAgent.class, "getTextFromClipboard"));
        assertEquals(1, Unity.call(UtilAgent.class, "getVersionCode"));
        assertEquals(35, Unity.call(UtilAgent.class, "getApiLevel"));

        // A three-byte file in the cache directory serves as the image to save.
        File image = new File(game.getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }
        Unity.call(UtilAgent.class, "saveImageToGallery", "");
        // An empty path produces no reply at all, not even an error.
        assertEquals(Collections.emptyList(), Unity.takeMessages());
        Unity.call(UtilAgent.class, "saveImageToGallery", image.getPath());
        assertEquals(Collections.singletonList("UtilAgent.OnSaveImageCallback {\"code\":0}"), Unity.takeMessages());
        // The copy must land in a subfolder of Pictures and keep the name a.png.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Kwai Game Shop/a.png");
        assertTrue(copy.exists());

        Unity.call(UtilAgent.class, "jumpToSetting");
        Intent settings = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        // The package: URI names the host package, so the screen opened is this app's details
        // page.
        assertEquals("package:com.kwai.game.shop", settings.getData().toString());
    }
}
