/*
 * One Robolectric test sends a malformed and a valid task event after setting the game's user id,
 * then checks what the test server received and what the feedback log wrote.
 */
package com.kwai.game.allinplugin;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AllInAgentEventsTest {

    @Test
    public void taskEventsReachTheReportPathWithTheGamesUserId() throws Exception {
        Host.start();
        Unity.call(AllInAgent.class, "setUserId", "player-42");
        // Malformed JSON must be dropped: the size check below expects exactly one event.
        Unity.call(AllInAgent.class, "reportTaskEvent", "broken", "{not json");
        Unity.call(AllInAgent.class, "reportTaskEvent", "level_up", "{\"level\":3,\"loot\":{\"gold\":5}}");
        // Reporting is asynchronous, so the test waits until the valid event shows up.
        assertTrue(Host.await(() -> Host.server.events().toString().contains("level_up")));
        List<String> events = Host.server.events();
        assertEquals(1, events.size());
        JSONObject event = new JSONObject(events.get(0));
        assertEquals("level_up", event.getString("event"));
        JSONObject params = event.getJSONObject("params");
        // Params arrive as strings: 3 becomes "3", and the nested object becomes its JSON text.
        assertEquals("3", params.get("level"));
        assertEquals("{\"gold\":5}", params.get("loot"));
        // The id given to setUserId is added to every event's params as game_account_id.
        assertEquals("player-42", params.get("game_account_id"));

        Unity.call(AllInAgent.class, "printFeedbackLog", "WARN", "boss fight started");
        // printFeedbackLog writes the message under the All_AllInSDKClient tag.
        assertEquals("boss fight started", ShadowLog.getLogsForTag("All_AllInSDKClient").get(0).msg);
    }
}
