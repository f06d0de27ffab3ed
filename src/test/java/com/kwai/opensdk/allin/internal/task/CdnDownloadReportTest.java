/*
 * Exercises CdnDownloadTask.reportDownloadStatus, which takes the resource name and URL, a status
 * with its message, the resource type and its sizes, among other arguments. The first test reports
 * two downloads in progress and then their end. It expects the server to get exactly one
 * allin_sdk_cdn_download event per download, with the final sizes and status. The second test
 * leaves two downloads in progress and waits until DataUtil's stored statistic lists both by name.
 * It then runs init again as a new start and expects each download reported as CANCELLED with its
 * own last size, and the statistic emptied.
 */
package com.kwai.opensdk.allin.internal.task;

import com.kwai.game.example.Host;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.enums.DownloadResourceType;
import com.kwai.opensdk.allin.client.enums.DownloadStatusType;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CdnDownloadReportTest {

    @Test
    public void eachFinishedDownloadReachesTheServerAsReported() throws Exception {
        Host.start();
        String image = "https://cdn.example.com/game/hero.png";
        String video = "https://cdn.example.com/game/intro.mp4";
        CdnDownloadTask.reportDownloadStatus("hero", image, "cdn.example.com", "", DownloadStatusType.DOWNLOADING, "",
                300, DownloadResourceType.IMAGE, 6000000, 8000000, 8000000, 0, "", "", "");
        CdnDownloadTask.reportDownloadStatus("intro", video, "cdn.example.com", "", DownloadStatusType.DOWNLOADING, "",
                100, DownloadResourceType.VIDEO, 1000000, 3000000, 3000000, 0, "", "", "");
        CdnDownloadTask.reportDownloadStatus("hero", image, "cdn.example.com", "", DownloadStatusType.SUCCESS, "",
                420, DownloadResourceType.IMAGE, 8000000, 8000000, 8000000, 0, "", "", "");
        CdnDownloadTask.reportDownloadStatus("intro", video, "cdn.example.com", "", DownloadStatusType.FAILED,
                "connection reset", 900, DownloadResourceType.VIDEO, 1500000, 3000000, 3000000, 1, "", "", "");
        // Waiting for exactly two events also shows that the DOWNLOADING reports sent nothing to
        // the server themselves.
        assertTrue(Host.await(() -> Host.server.events().size() == 2));
        Map<String, JSONObject> reports = new HashMap<>();
        for (String event : Host.server.events()) {
            assertEquals("allin_sdk_cdn_download", new JSONObject(event).getString("event"));
            JSONObject report = new JSONObject(event).getJSONObject("params");
            // Reports are keyed by URL, since the two downloads may arrive in either order.
            reports.put(report.getString("url"), report);
        }
        assertEquals("IMAGE", reports.get(image).getString("resource_type"));
        // 8000000 of 8000000 comes from the SUCCESS report, not the 6000000 reported while
        // downloading.
        assertEquals(8000000, reports.get(image).getLong("downloaded_size"));
        assertEquals(8000000, reports.get(image).getLong("expected_size"));
        assertEquals("SUCCESS", reports.get(image).getString("load_status"));
        assertEquals("VIDEO", reports.get(video).getString("resource_type"));
        // The failed video keeps the 1500000 bytes from its FAILED report, against 3000000
        // expected.
        assertEquals(1500000, reports.get(video).getLong("downloaded_size"));
        assertEquals(3000000, reports.get(video).getLong("expected_size"));
        assertEquals("FAILED", reports.get(video).getString("load_status"));
        // The FAILED report's message is sent as extra_message.
        assertEquals("connection reset", reports.get(video).getString("extra_message"));
    }

    @Test
    public void downloadsLeftInProgressAreReportedEachAsItselfAtTheNextStart() throws Exception {
        Host.start();
        String pack = "https://cdn.example.com/packs/raid-pack-v7.zip";
        String video = "https://cdn.example.com/game/intro.mp4";
        CdnDownloadTask.reportDownloadStatus("raid-pack", pack, "cdn.example.com", "", DownloadStatusType.DOWNLOADING, "",
                700, DownloadResourceType.PACKAGE, 6291456, 31457280, 31457280, 0, "", "", "");
        CdnDownloadTask.reportDownloadStatus("intro", video, "cdn.example.com", "", DownloadStatusType.DOWNLOADING, "",
                500, DownloadResourceType.VIDEO, 5500000, 9000000, 9000000, 0, "", "", "");
        // Both names in the stored statistic show the in-progress state was saved before the
        // restart.
        assertTrue(Host.await(() -> DataUtil.getCDNDownloadedStatistic().contains("intro")
                && DataUtil.getCDNDownloadedStatistic().contains("raid-pack")));

        // The app starts again.
        AllInSDKClient.init(true, new Heard(), "", null);
        final List<JSONObject> reports = new ArrayList<>();
        // The list is rebuilt on each poll, so repeated checks do not count the same event twice.
        assertTrue(Host.await(() -> {
            reports.clear();
            for (String event : Host.server.events()) {
                if (new JSONObject(event).getString("event").equals("allin_sdk_cdn_download")) {
                    reports.add(new JSONObject(event).getJSONObject("params"));
                }
            }
            return reports.size() == 2;
        }));
        Map<String, Long> sizes = new HashMap<>();
        for (JSONObject report : reports) {
            assertEquals("CANCELLED", report.getString("load_status"));
            sizes.put(report.getString("url"), report.getLong("downloaded_size"));
        }
        // The package's 6291456 bytes of 31457280 is its own last DOWNLOADING size, so neither
        // entry took the other's record.
        assertEquals(6291456L, (long) sizes.get(pack));
        assertEquals(5500000L, (long) sizes.get(video));
        // Reporting the leftovers clears the stored statistic, so a later start will not report
        // them again.
        assertEquals("", DataUtil.getCDNDownloadedStatistic());
    }
}
