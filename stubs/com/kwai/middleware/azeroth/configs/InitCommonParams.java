// Stand-in for the maker's middleware common parameters (outside code, not served): the app,
// device and user values the SDK supplies.
package com.kwai.middleware.azeroth.configs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public interface InitCommonParams {

    Application getContext();

    String getProductName();

    String getPlatform();

    String getSysRelease();

    String getAppVersion();

    String getVersion();

    String getDeviceId();

    String getGlobalId();

    String getChannel();

    String getLanguage();

    String getCountryIso();

    String getUserId();

    String getPassportServiceID();

    String getPassportServiceToken();

    String getPassportServiceSecurity();

    String getPassportPassToken();

    boolean isLogined();

    boolean isTestMode();

    String getManufacturerAndModel();

    double getLongitude();

    double getLatitude();

    String getHotFixPatchVersion();

    boolean enableSyncConfig();

    boolean isDebugMode();

    SharedPreferences getSharedPreferences(String name, int mode);

    Intent createIntentWithAnyUri(Context context, Uri uri);

    Intent createIntentWithAnyUri(Context context, Uri uri, boolean isSupportDeepLink, boolean isForceH5);
}
