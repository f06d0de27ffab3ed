/*
 * Reports statistics for CDN downloads. Progress is saved to disk at most every 5 MB, and a
 * finished download is sent at once. Each call builds a JSON report and posts it to one lazily
 * created background handler thread. So all reads and writes of reportedSizes happen in call order
 * on that thread. A DOWNLOADING update is saved through DataUtil with its status rewritten to
 * CANCELLED. On the next app start onAppStartMainProcess uploads any such leftovers. Any other
 * status uploads the report and drops the saved copy.
 */
package com.kwai.opensdk.allin.internal.task;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.enums.DownloadResourceType;
import com.kwai.opensdk.allin.client.enums.DownloadStatusType;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class CdnDownloadTask extends TaskDespatchManager.Task {
    /**
     * Per key, the downloadedSize of the last snapshot written to disk. It is touched only on the
     * worker thread.
     */
    private static Map<String, Long> reportedSizes;
    private static HandlerThread workerThread;
    private static volatile Handler workerHandler;


    @Override
    public void onAppStartMainProcess() {

        String uploads = DataUtil.getCDNDownloadedStatistic();
        if (TextUtils.isEmpty(uploads)) {
            return;
        }
        // The stored statistics are deleted before parsing, so a blob that fails to parse is
        // dropped instead of being retried on every start.
        DataUtil.deleteCDNDownloadedStatistic();
        try {
            JSONObject json = new JSONObject(uploads);
            Iterator<String> urls = json.keys();
            while (urls.hasNext()) {
                String resourceUrl = urls.next();
                // Each top-level key maps to one saved report string, which is uploaded as-is.
                String data = json.optString(resourceUrl);
                if (!TextUtils.isEmpty(data)) {
                    SDKReport.reportCustom("allin_sdk_cdn_download", data);
                }
            }

        } catch (Exception exception) {
            Flog.e("CDNDownloadTask", exception.getMessage());
        }


    }

    public static void reportDownloadStatus(final String key, String url, String host, String ip,
                                            final DownloadStatusType status, String message, long costTime,
                                            DownloadResourceType resourceType, final long downloadedSize, long totalSize, long resourceSize, int retryCount,
                                            String xKsCache, String downloadType, String redirectIps) {
        // A null resourceType or status throws inside this try, so the report keeps only the
        // fields put before it and is still posted.
        final JSONObject report = new JSONObject();
        try {


            report.put("biz_name", "game_platform");
            report.put("resource_type", resourceType.name());
            report.put("load_source", "NETWORK");
            report.put("ratio", "1");
            report.put("downloaded_size", downloadedSize);
            report.put("expected_size", totalSize);
            report.put("url", TextUtils.isEmpty(url) ? "" : url);
            report.put("host", TextUtils.isEmpty(host) ? "" : host);
            report.put("ip", TextUtils.isEmpty(ip) ? "" : ip);
            report.put("load_status", status.name());
            // The one costTime value is reported as both network and total cost.
            report.put("network_cost", costTime);
            report.put("total_cost", costTime);
            report.put("extra_message", TextUtils.isEmpty(message) ? "" : message);
            report.put("total_file_size", resourceSize);
            report.put("retry_cnt", retryCount);
            report.put("x_ks_cache", TextUtils.isEmpty(xKsCache) ? "" : xKsCache);
            report.put("download_type", TextUtils.isEmpty(downloadType) ? "" : downloadType);
            report.put("redirect_ip", TextUtils.isEmpty(redirectIps) ? "" : redirectIps);
        } catch (Exception e) {
            Flog.e("CDNDownloadTask", e.getMessage());
        }

        // The map and worker thread are created once, lazily, under the class lock. The handler is
        // set last, so a caller that sees it also sees the map.
        if (workerHandler == null) {

            synchronized (CdnDownloadTask.class) {
                if (reportedSizes == null) {
                    reportedSizes = new HashMap<>();
                }
                if (workerThread == null) {
                    workerThread = new HandlerThread("CDNDownloadTask");
                    workerThread.start();
                    workerHandler = new Handler(workerThread.getLooper());
                }
            }
        }
        // Only the report and the final copies of the arguments are captured, so the runnable
        // works on the values from the time of the call.
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (DownloadStatusType.DOWNLOADING.equals(status)) {
                    // Example: last 0 and downloaded 6,000,000 gives a difference over 5,242,880,
                    // so a snapshot is saved. At 10,000,000 the difference is 4,000,000, so
                    // nothing is saved. At 11,300,000 the difference is 5,300,000, so another
                    // snapshot is saved.
                    Long lastReportedSize = reportedSizes.get(key);
                    if (lastReportedSize == null) {
                        lastReportedSize = 0L;
                    }
                    if (TextUtils.isEmpty(key)) {
                        return;
                    }
                    // persist progress every 5 MB
                    if (downloadedSize - lastReportedSize >= 5242880L) {
                        try {
                            // Saved snapshots are marked cancelled, so one uploaded on a later
                            // start records a download that never reported completion.
                            report.put("load_status", DownloadStatusType.CANCELLED);
                        } catch (Exception e) {
                            Flog.e("CDNDownloadTask", e.getMessage());
                        }
                        DataUtil.saveCDNDownloadedStatistic(key, report.toString());
                        reportedSizes.put(key, downloadedSize);
                    }
                } else {
                    // Any non-DOWNLOADING status is final: the report is uploaded now, and the
                    // key's saved snapshot and size entry are removed so the next start does not
                    // upload it again.
                    SDKReport.reportCustom("allin_sdk_cdn_download", report.toString());
                    DataUtil.deleteCDNDownloadedStatistic(key);
                    reportedSizes.remove(key);
                }

            }
        });
    }
}
