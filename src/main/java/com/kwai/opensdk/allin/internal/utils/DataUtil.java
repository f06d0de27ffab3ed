/*
 * Static getters and setters over one private SharedPreferences file and Android's package,
 * settings and build facts, all reached through GlobalData's context. Absent stored strings read
 * as "". Writes use apply, so they return at once and reach disk later. The CDN statistics are
 * kept as one JSON object string and edited by read-modify-write under the class lock.
 */
package com.kwai.opensdk.allin.internal.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The SDK's stored values (SharedPreferences "allin_sdk_data") and the app and device facts it
 * sends.
 */
public class DataUtil {

    private static final String SP_NAME = "allin_sdk_data";
    private static final String KEY_GLOBAL_CONFIG = "allin_global_config";
    private static final String KEY_CDN_STATISTIC = "allin_cdn_download_statistic";
    private static final String KEY_UPLOAD_IMEI = "allin_upload_imei";
    private static final String KEY_UPLOAD_OAID = "allin_upload_oaid";
    private static final String KEY_CHANNEL = "allin_channel";

    private static SharedPreferences sp() {
        return GlobalData.getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    public static String getSPValue(String key) {
        // Absent keys give "", never null, so callers test with isEmpty.
        return sp().getString(key, "");
    }

    public static void saveSPValue(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    /**
     * The game's app id, the developer config's kwai_app_id.
     */
    public static String getAppId() {
        // Falls back to "" when the key is absent from GlobalData's properties.
        return GlobalData.getPropertieByKey(Constant.KEY_APP_ID, "");
    }

    /**
     * The channel, from the developer config's allin_channel.
     */
    public static String getChannel() {
        return GlobalData.getPropertieByKey(KEY_CHANNEL, "");
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        // Gives 0 when the package lookup fails, just as the version name falls back to "".
        return info == null ? 0 : info.versionCode;
    }

    private static PackageInfo getPackageInfo() {
        Context context = GlobalData.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * True when the package manager knows the package. An unknown one throws
     * NameNotFoundException, which becomes false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The SDK's device id: the Android id, or a random one where there is none, kept once made.
     */
    public static synchronized String getDeviceId() {
        // Synchronized, so two callers arriving first cannot store two different random ids.
        String deviceId = getSPValue(Constant.KWAI_ANDROID_ID);
        if (TextUtils.isEmpty(deviceId)) {
            String androidId = Settings.Secure.getString(GlobalData.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            // For example, Android id "abc" gives "ANDROID_abc", and with no Android id it is
            // "ANDROID_" plus the 32 hex digits of a UUID without hyphens. Once stored, Settings
            // is never read again, so the id stays fixed while the stored data lasts.
            deviceId = "ANDROID_" + (TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString().replace("-", "") : androidId);
            saveSPValue(Constant.KWAI_ANDROID_ID, deviceId);
        }
        return deviceId;
    }

    /**
     * The analytics device id, which is the SDK's device id.
     */
    public static String getKanasId() {
        return getDeviceId();
    }

    public static String getGlobalId() {
        return getSPValue(Constant.KEY_LOCAL_GLOBAL_ID);
    }

    public static String getOaId() {
        return getSPValue(Constant.KEY_LOCAL_OAID);
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSDKVersion() {
        return Constant.VERSION;
    }

    /**
     * Stores the IMEI as it can be read now, without asking for the permission.
     */
    public static void updateImei() {
        String imei = NetworkUtil.getIMEIWithoutRequestPermission();
        // An empty result is not stored, so a value saved earlier is never overwritten with "".
        if (!TextUtils.isEmpty(imei)) {
            saveSPValue(Constant.KWAI_IMEI, imei);
        }
    }

    public static boolean hasUploadIMEI() {
        return sp().getBoolean(KEY_UPLOAD_IMEI, false);
    }

    /**
     * This flag and the OAID flag below are only ever set to true. This class never clears them.
     */
    public static void markUploadIMEISuccess() {
        sp().edit().putBoolean(KEY_UPLOAD_IMEI, true).apply();
    }

    public static boolean hasUploadOAID() {
        return sp().getBoolean(KEY_UPLOAD_OAID, false);
    }

    public static void markUploadOAIDSuccess() {
        sp().edit().putBoolean(KEY_UPLOAD_OAID, true).apply();
    }

    /**
     * The option config as the server sent it; getGlobalConfig reads it back.
     */
    public static void setGloablConfig(String config) {
        saveSPValue(KEY_GLOBAL_CONFIG, config);
    }

    public static String getGlobalConfig() {
        return getSPValue(KEY_GLOBAL_CONFIG);
    }

    /**
     * All stored download snapshots as one JSON object, {key: snapshot JSON text}, or "".
     */
    public static synchronized String getCDNDownloadedStatistic() {
        return getSPValue(KEY_CDN_STATISTIC);
    }

    /**
     * Synchronized with the reads and deletes, so two saves cannot both read the old object and
     * drop each other's entry. For example, with {"a":"x"} stored, saving ("b","y") writes
     * {"a":"x","b":"y"}, and saving "a" again replaces its value.
     */
    public static synchronized void saveCDNDownloadedStatistic(String key, String report) {
        JSONObject all = getCDNStatistics();
        try {
            all.put(key, report);
        } catch (JSONException e) {
            // If put throws, nothing is written and the stored object stays as it was.
            return;
        }
        saveSPValue(KEY_CDN_STATISTIC, all.toString());
    }

    public static synchronized void deleteCDNDownloadedStatistic() {
        // "" does not parse as JSON, so getCDNStatistics turns it back into an empty object on the
        // next save or delete.
        saveSPValue(KEY_CDN_STATISTIC, "");
    }

    public static synchronized void deleteCDNDownloadedStatistic(String key) {
        JSONObject all = getCDNStatistics();
        // Removing an absent key changes nothing, but the object is still written back.
        all.remove(key);
        saveSPValue(KEY_CDN_STATISTIC, all.toString());
    }

    private static JSONObject getCDNStatistics() {
        try {
            return new JSONObject(getCDNDownloadedStatistic());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel. For example, 10
        // dp at density 2.75 is 27.5 + 0.5 = 28 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
