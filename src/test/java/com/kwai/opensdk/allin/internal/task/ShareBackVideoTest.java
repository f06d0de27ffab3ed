/*
 * Starts the game and waits until DelayedForegroundTask records a downloaded share-back video
 * path. It then checks that the file at that path holds exactly the bytes the test server serves
 * for the video.
 */
package com.kwai.opensdk.allin.internal.task;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareBackVideoTest {

    @Test
    public void afterAConfigSyncTheShareBackVideoIsDownloaded() throws Exception {
        Unity.start();
        // A non-empty path is taken as the sign that the download has finished.
        assertTrue(Host.await(() -> !DelayedForegroundTask.getLastVideoPath().isEmpty()));
        assertArrayEquals(StandInServer.shareBackVideo(),
                Files.readAllBytes(Paths.get(DelayedForegroundTask.getLastVideoPath())));
    }
}
