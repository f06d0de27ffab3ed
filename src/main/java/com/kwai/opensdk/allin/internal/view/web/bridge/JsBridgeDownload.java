package com.kwai.opensdk.allin.internal.view.web.bridge;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;

/**
 * jsbridge://download/start?url=..&fileName=.. 交给系统下载，文件放在应用的下载目录
 */
public class JsBridgeDownload extends JsBridge {

    @Override
    public String getName() {
        return "download";
    }

    @Override
    public void handle(WebView webView, WebViewJsBridgeProxyManager.TitleBarListener titleBarListener, Activity activity, String canonicalUrl, String url, Uri uri) {
        if (!"start".equals(getAction(uri))) {
            unknownAction(webView, uri);
            return;
        }
        try {
            String fileUrl = uri.getQueryParameter("url");
            String fileName = uri.getQueryParameter("fileName");
            // Without fileName, URLUtil guesses one from the URL; a URL ending in /a/game.apk
            // gives game.apk.
            if (TextUtils.isEmpty(fileName)) {
                fileName = URLUtil.guessFileName(fileUrl, null, null);
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName);
            DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            callback(webView, uri, result(0, null, "id", downloadManager.enqueue(request)));
        } catch (RuntimeException e) {
            callback(webView, uri, result(-1, e.getMessage()));
        }
    }
}
