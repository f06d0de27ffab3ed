/*
 * After each config sync, caches a video from the configured share-back-paste URL in app storage
 * and records its path in shared preferences. This happens only when the share plugin class can be
 * loaded and the URL is non-empty. An existing file is reused without downloading; otherwise
 * FileDownloader fetches it, and the path is saved only when the download completes.
 * getLastVideoPath exposes the saved path, gated by the auto-share-back-paste flag.
 */
package com.kwai.opensdk.allin.internal.task;

import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;

public class DelayedForegroundTask extends TaskDespatchManager.Task {
    @Override
    public void onConfigSync() {
        super.onConfigSync();
        // Looked up by reflection, so this task does nothing when the share plugin class is
        // absent.
        Class plugginClass = loadKwaiShareClass();
        String url = ConfigSyncTask.getShareBackPasteUrl();
        Flog.v("KwaiShareVideoDownloadT", " GamePluginClass:" + plugginClass + " url:" + url);
        if (plugginClass != null
                && !TextUtils.isEmpty(url)) {
            // 下载 url 文件
            File videoFile = getVideoFile(url);
            // The file name is derived from the URL, so the same URL maps to the same file and a
            // later sync skips the download.
            if (videoFile.exists()) {
                Flog.v("KwaiShareVideoDownloadT", " videoFile has exist " + videoFile.getAbsolutePath());
                DataUtil.saveSPValue("key_last_video_path", videoFile.getAbsolutePath());
            } else {
                Flog.v("KwaiShareVideoDownloadT", " videoFile not exist ,准备下载");
                // The path is saved only in completed, while error just logs. A failed download
                // therefore leaves any previously saved path untouched.
                FileDownloader.getImpl().create(url)
                        .setPath(videoFile.getAbsolutePath()).setListener(new FileDownloadLargeFileListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                    }

                    @Override
                    protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Flog.v("KwaiShareVideoDownloadT", " videoFile not exist ,下载完成 " + videoFile.getAbsolutePath());
                        DataUtil.saveSPValue("key_last_video_path", videoFile.getAbsolutePath());
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {

                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        Flog.v("KwaiShareVideoDownloadT", e.getMessage());
                        e.printStackTrace();
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {

                    }
                }).start();
            }
        }
    }

    /**
     * Returns the saved path only while the remote flag is on; otherwise it returns an empty
     * string, even if a file was cached.
     */
    public static String getLastVideoPath() {
        if (ConfigSyncTask.isAutoShareBackPasteEnabled()) {
            return DataUtil.getSPValue("key_last_video_path");
        }
        return "";
    }

    private File getVideoFile(String url) {
        // Prefers app-specific external storage and falls back to the internal files directory
        // when getExternalFilesDir returns null.
        File directory = GlobalData.getContext().getExternalFilesDir(null);
        if (directory == null) {
            directory = GlobalData.getContext().getFilesDir();
        }
        return new File(directory, AllInSdkUtil.getFileNameWithSuffix(url));
    }

    /**
     * Returns null instead of throwing when the class is not on the classpath.
     */
    private Class loadKwaiShareClass() {
        try {
            return Class.forName("com.kwai.opensdk.kwaishare.KwaiShare");
        } catch (ClassNotFoundException e) {

        }
        return null;
    }


}
