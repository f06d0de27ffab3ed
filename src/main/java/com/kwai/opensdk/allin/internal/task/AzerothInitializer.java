/*
 * Starts the Azeroth middleware by passing it anonymous InitParams implementations. Common params
 * report app, device, channel, locale, debug state and the logged-in game id from DataUtil and
 * AllInSDKClient. Camera fields report zeros or nulls, and the API requester uses two fixed hosts
 * over HTTPS. The two static fields hold state across the callbacks: the last game id seen and a
 * cached debug flag.
 */
package com.kwai.opensdk.allin.internal.task;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.kwai.middleware.azeroth.Azeroth;
import com.kwai.middleware.azeroth.configs.InitCameraSdkParams;
import com.kwai.middleware.azeroth.configs.InitCommonParams;
import com.kwai.middleware.azeroth.configs.InitParams;
import com.kwai.middleware.azeroth.network.BaseApiParams;
import com.kwai.middleware.azeroth.network.InitApiRequesterParams;
import com.kwai.middleware.azeroth.utils.ArrayUtils;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NoneUtil;

import java.util.List;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class AzerothInitializer {
    /**
     * Last game id passed to Azeroth, mirrored in the preference "ALLIN_GAME_ID" so getUserId can
     * detect a change or logout.
     */
    private static String gameId;
    /**
     * Tri-state cache: null until isDebugMode first reads the asset file.
     */
    private static Boolean debugMode;

    public static void init(final Application application) {

        // Azeroth calls these getters later, so each answer reflects the SDK state at the time it
        // is read, not at init.
        Azeroth.get().init(new InitParams() {
            @Override
            public InitCommonParams getCommonParams() {
                return new InitCommonParams() {

                    @Override
                    public Application getContext() {
                        return application;
                    }

                    @Override
                    public String getProductName() {
                        return DataUtil.getAppId();
                    }

                    @Override
                    public String getPlatform() {
                        return "android";
                    }

                    @Override
                    public String getSysRelease() {
                        return null;
                    }

                    @Override
                    public String getAppVersion() {
                        return DataUtil.getAppVersionName();
                    }

                    @Override
                    public String getVersion() {
                        // Concatenation turns the integer version code into a string, e.g. 42
                        // becomes "42".
                        return "" + DataUtil.getAppVersionCode();
                    }

                    @Override
                    public String getDeviceId() {
                        return DataUtil.getDeviceId();
                    }

                    @Override
                    public String getGlobalId() {
                        return DataUtil.getGlobalId();
                    }

                    @Override
                    public String getChannel() {
                        return AllInSDKClient.getChannel();
                    }

                    @Override
                    public String getLanguage() {

                        Locale locale = Locale.getDefault();
                        // Produces a tag such as "en-US"; if the default locale has no country it
                        // ends with a bare dash, e.g. "en-".
                        return locale.getLanguage() + "-" + locale.getCountry();
                    }

                    @Override
                    public String getCountryIso() {
                        return Locale.getDefault().getCountry();
                    }

                    @Override
                    public String getUserId() {
                        // Logged in: returns the current id and saves it only when it differs from
                        // the cached one. Logged out right after a login: clears the cache and
                        // preference and returns "". Otherwise, e.g. on a cold start before login,
                        // returns the preference left by an earlier session, which may be "".
                        if (NoneUtil.isValidString(AllInSDKClient.getGameId())) {
                            // 返回 User Id
                            if (!AllInSDKClient.getGameId().equals(gameId)) {
                                gameId = AllInSDKClient.getGameId();
                                DataUtil.saveSPValue("ALLIN_GAME_ID", gameId);
                            }
                            return AllInSDKClient.getGameId();

                        } else if (NoneUtil.isValidString(gameId)) {
                            //清理过期的 userId
                            gameId = null;
                            DataUtil.saveSPValue("ALLIN_GAME_ID", "");
                            return "";
                        } else {
                            return DataUtil.getSPValue("ALLIN_GAME_ID");
                        }

                    }

                    @Override
                    public String getPassportServiceID() {
                        return null;
                    }

                    @Override
                    public String getPassportServiceToken() {
                        return null;
                    }

                    @Override
                    public String getPassportServiceSecurity() {
                        return null;
                    }

                    @Override
                    public String getPassportPassToken() {
                        return null;
                    }


                    @Override
                    public boolean isLogined() {
                        // Login is inferred from a non-empty game id alone.
                        return !TextUtils.isEmpty(AllInSDKClient.getGameId());
                    }

                    @Override
                    public boolean isTestMode() {
                        return false;
                    }

                    @Override
                    public String getManufacturerAndModel() {
                        return null;
                    }

                    @Override
                    public double getLongitude() {
                        return 0;
                    }

                    @Override
                    public double getLatitude() {
                        return 0;
                    }

                    @Override
                    public String getHotFixPatchVersion() {
                        return null;
                    }

                    @Override
                    public boolean enableSyncConfig() {
                        return false;
                    }

                    @Override
                    public boolean isDebugMode() {
                        // System log level for tag "All_" gates everything, so the asset flag only
                        // counts when DEBUG logging is enabled. This check repeats on each call
                        // and is not cached.
                        if (!Log.isLoggable("All_", Log.DEBUG)) {
                            return false;
                        }
                        if (debugMode == null) {
                            // The properties file is read once. Boolean.valueOf yields true only
                            // for "true", ignoring case, so a missing key or null value caches
                            // false.
                            debugMode = Boolean.valueOf((String) AllInSdkUtil.getAssetConfigLines(GlobalData.getContext(), "kanas.properties").get("key_debug_mode"));
                        }
                        return debugMode;
                    }

                    @Override
                    public SharedPreferences getSharedPreferences(String name, int mode) {
                        // Preferences come from the global context rather than the Application
                        // passed to init.
                        return GlobalData.getContext().getSharedPreferences(name, mode);
                    }

                    @Override
                    public Intent createIntentWithAnyUri(Context context, Uri uri) {
                        return null;
                    }

                    @Override
                    public Intent createIntentWithAnyUri(Context context, Uri uri, boolean isSupportDeepLink, boolean isForceH5) {
                        return null;
                    }
                };
            }

            @Override
            public InitCameraSdkParams getCameraSdkParams() {
                return new InitCameraSdkParams() {
                    @Override
                    public int getScreenWidth() {
                        return 0;
                    }

                    @Override
                    public int getScreenHeight() {
                        return 0;
                    }

                    @Override
                    public int getCpuCoreCount() {
                        return 0;
                    }

                    @Override
                    public String getSocName() {
                        return null;
                    }

                    @Override
                    public String getBoardPlatform() {
                        return null;
                    }

                    @Override
                    public int getCpuMaxFrequency() {
                        return 0;
                    }

                    @Override
                    public long getRomAvailableSize() {
                        return 0;
                    }

                    @Override
                    public long getRomTotalSize() {
                        return 0;
                    }

                    @Override
                    public long getMemoryAvailableSize() {
                        return 0;
                    }

                    @Override
                    public long getMemoryTotalSize() {
                        return 0;
                    }

                    @Override
                    public Boolean isHardwareEncodeTestResult() {
                        return null;
                    }

                    @Override
                    public Integer getHardwareEncodeTestSuccessResolution() {
                        return null;
                    }

                    @Override
                    public Long getHardwareEncodeTestSuccessAverageCostTime() {
                        return null;
                    }

                    @Override
                    public Boolean isHardwareEncodeCrashHappened() {
                        return null;
                    }
                };
            }

            @Override
            public InitApiRequesterParams getApiRequesterParams() {
                return new InitApiRequesterParams() {
                    @Override
                    public List<String> getHosts() {
                        // The two hosts are handed to Azeroth in this order.
                        return ArrayUtils.asArrayList("api.primary.example", "api.secondary.example");
                    }

                    @Override
                    public void reprocessOkHttpClientBuilder(OkHttpClient.Builder builder) {

                    }

                    @Override
                    public List<Interceptor> getCustomApiInterceptors() {
                        return null;
                    }

                    @Override
                    public boolean useHttps() {
                        return true;
                    }

                    @Override
                    public BaseApiParams getApiParams() {
                        return new BaseApiParams();
                    }

                    @Override
                    public boolean useStandardSSLSocketFactory() {
                        // Ties the SSL socket factory choice to Azeroth's debug flag: the standard
                        // factory is used except in debug mode.
                        return !Azeroth.get().isDebugMode();
                    }
                };
            }

            @Override
            public long sdkConfigRequestBkgIntervalMs() {
                return 0;
            }
        });
    }

}
