/*
 * Static helpers that read the app's environment through Android APIs: processes, assets, manifest
 * meta-data and the network. Each one turns failure into a fallback value instead of throwing, so
 * callers check for null or empty results rather than catching exceptions.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import okhttp3.Response;

public class AllInSdkUtil {

    private static final String TAG = "AllInSdkUtil";

    /**
     * True when this process is the app's main one (its name is the package name).
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        // A missing service or process list skips the loop and falls through to the default below.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    // The process name must equal the package name exactly. For example, package
                    // "a.b" running in process "a.b:push" gives false.
                    return context.getPackageName().equals(process.processName);
                }
            }
        }
        // With no process list, or when this pid is not in it, the process counts as the main one.
        return true;
    }

    /**
     * Loads a properties file from the assets, or returns null when it cannot be read.
     */
    public static Properties getProperties(Context context, String fileName) {
        if (context == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (Exception e) {
            // A missing file and a parse error both end here, logged with the file name.
            Flog.e(TAG, fileName + ": " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Like getProperties, but an unreadable file gives empty properties.
     */
    public static Properties getAssetConfigLines(Context context, String fileName) {
        // Never returns null, so callers can look up keys without a null check.
        Properties properties = getProperties(context, fileName);
        return properties == null ? new Properties() : properties;
    }

    /**
     * A meta-data value of the app's manifest, as text, or null.
     */
    public static String getMetaDataByKey(String key) {
        Context context = GlobalData.getContext();
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            // Non-string meta-data is turned into text, so an integer 123 gives "123". A null
            // context or a missing package also lands in the catch and gives null.
            return value == null ? null : String.valueOf(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The last segment of the URL's path, e.g. "video.mp4"; the URL's MD5 when the path has none.
     */
    public static String getFileNameWithSuffix(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        return TextUtils.isEmpty(name) ? MD5Utils.getMd5Digest(url) : name;
    }

    /**
     * The device's public IP as the SDK's IP service sees it ({"ip": ...}), or "" when it cannot
     * be had. Blocks, so it runs off the main thread.
     */
    public static String getIpFromNet() {
        Uri service = Uri.parse(Constant.HOST_GET_USER_IP);
        // Only the scheme, authority and path of the configured address are used. The origin goes
        // through Constant.host before the path is put back, and any query on the constant is
        // dropped.
        String url = Constant.host(service.getScheme() + "://" + service.getAuthority()) + service.getPath();
        try {
            Response response = OkHttpManager.getOkHttpClient(null)
                    .newCall(OkHttpManager.getDefaultRequestBuild().get().url(url).build())
                    .execute();
            try {
                if (response.isSuccessful() && response.body() != null) {
                    // optString gives "" when the key is absent. The finally closes the response
                    // on every path, including a parse failure.
                    return new JSONObject(response.body().string()).optString("ip");
                }
            } finally {
                response.close();
            }
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
        // Also reached for a non-2xx status or a missing body, not only after an exception.
        return "";
    }
}
