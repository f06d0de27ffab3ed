package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

/**
 * jsbridge://download/start?url=..&fileName=.. 交给系统下载，文件放在应用的下载目录；
 * jsbridge://download/status?id=.. 查询下载状态
 */
public class JsBridgeDownload extends JsBridge {

    @Override
    public String getName() {
        return "download";
    }

    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri) {
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String action = getAction(uri);
        try {
            if ("start".equals(action)) {
                String fileUrl = uri.getQueryParameter("url");
                String fileName = uri.getQueryParameter("fileName");
                if (TextUtils.isEmpty(fileName)) {
                    fileName = URLUtil.guessFileName(fileUrl, null, null);
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
                callback(webView, uri, result(0, null, "id", downloadManager.enqueue(request)));
            } else if ("status".equals(action)) {
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(Long.parseLong(uri.getQueryParameter("id"))));
                try {
                    if (cursor == null || !cursor.moveToFirst()) {
                        callback(webView, uri, result(-1, "no such download"));
                        return;
                    }
                    callback(webView, uri, result(0, null,
                            "status", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                            "downloaded", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                            "total", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))));
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            } else {
                unknownAction(webView, uri);
            }
        } catch (RuntimeException e) {
            callback(webView, uri, result(-1, e.getMessage()));
        }
    }
}
