/*
 * Checks that a call recorded by MonitorUploader before its upload thread is ready is kept, then
 * sent in one batch to the local server together with the calls made during init. The uploadThread
 * object's monitor is held while Host.start runs and one record is enqueued by hand. Once init has
 * run, the main looper is advanced five minutes so the batch goes out. Each entry is checked for
 * the app id, and each path's error code is collected.
 */
package com.kwai.opensdk.allin.internal.monitor;

import android.content.ContentValues;
import android.os.Looper;

import com.kwai.game.Unity;
import com.kwai.game.allinplugin.AllInAgent;
import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.internal.utils.Constant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitorUploadTest {

    @Test
    public void theMonitorUploadsTheCallsMadeBeforeItToTheStandIn() throws Exception {
        // A call is recorded right after the SDK starts, while the upload thread (held here) has not
        // yet prepared its looper.
        Field field = MonitorUploader.class.getDeclaredField("uploadThread");
        // The field is static, as the get with a null target shows, and reflection has to be made
        // accessible to read it.
        field.setAccessible(true);
        synchronized (field.get(null)) {
            Host.start();
            ContentValues values = new ContentValues();
            values.put("call_id", System.currentTimeMillis() - 1);
            values.put("clientTimestamp", System.currentTimeMillis());
            values.put("cmd", "%2Fgame%2Fstart");
            values.put("errorCode", "200");
            MonitorUploader.enqueue(values);
        }
        // Monitoring is switched on only after the early record is queued, and the monitor URL
        // must point at the local server.
        Constant.isMonitor = true;
        assertTrue(Constant.getMonitorUrl().startsWith(Host.server.url() + "/"));
        Unity.call(AllInAgent.class, "init", true, "");
        // each monitored call is also reported as an event named after its path
        assertTrue(Host.await(() -> Host.server.events().toString().contains("%2Fapp%2Fad%2Fdrift")
                && Host.server.events().toString().contains("%2Fgame%2Freport")));

        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
        assertTrue(Host.await(() -> !Host.server.monitorBatches().isEmpty()));
        JSONArray infos = new JSONObject(Host.server.monitorBatches().get(0)).getJSONArray("monitorInfos");
        Map<String, String> calls = new TreeMap<>();
        for (int i = 0; i < infos.length(); i++) {
            JSONObject info = infos.getJSONObject(i);
            assertEquals("ksgamedemo", info.getString("gameAppId"));
            calls.put(info.getString("cmd"), info.getString("errorCode"));
        }
        // TreeMap sorts the entries by cmd, so the expected string has a fixed order; the
        // hand-made start record appears among the calls that init made.
        assertEquals("{%2Fapp%2Fad%2Fdrift=200, %2Fgame%2Foptions=200, %2Fgame%2Freport=200, %2Fgame%2Fstart=200}", calls.toString());
        // the acknowledged records are deleted, not sent again
        Host.settle(300);
        // Still one batch after another 300 ms of settling.
        assertEquals(1, Host.server.monitorBatches().size());
    }
}
