package com.kwai.opensdk.common.globalconfig;

import android.content.Context;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.ActivityStack;
import com.kwai.opensdk.common.data.PWFreeParam;
import com.kwai.opensdk.common.data.PWFreeType;

import java.util.Map;

/**
 * Static settings of the account SDK. Device id, gid and the debug switch are the SDK-wide ones.
 */
public class GlobalConfig {

    private static JSBridgeProxy jsBridgeProxy = new WebViewJsBridgeProxyManager();
    private static PWFreeType[] pwFreeTypes;
    private static Map<PWFreeType, PWFreeParam> pwFreeParams;
    private static volatile int certificationState;

    public static boolean isDebug() {
        return Constant.DEBUG;
    }

    public static String getDeviceId(Context context) {
        return DataUtil.getDeviceId();
    }

    public static String getGid() {
        return DataUtil.getGlobalId();
    }

    /**
     * 0 unknown, 1 adult, 2 not adult.
     */
    public static void setCertificationState(int state) {
        certificationState = state;
    }

    public static JSBridgeProxy getJSBridgeProxy() {
        return jsBridgeProxy;
    }

    /**
     * The carriers whose one-tap login is enabled, and the credentials of each.
     */
    public static void setPWFreeConfig(PWFreeType[] types, Map<PWFreeType, PWFreeParam> params) {
        pwFreeTypes = types;
        pwFreeParams = params;
    }

    public static PWFreeType[] getPWFreeTypes() {
        return pwFreeTypes;
    }

    public static Map<PWFreeType, PWFreeParam> getPWFreeParams() {
        return pwFreeParams;
    }

    /**
     * Hands a permission result of an SDK activity to the SDK's lifecycle listeners.
     */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onRequestPermissionsResult(ActivityStack.getInstance().getTopActivity(), requestCode, permissions, grantResults);
        }
    }
}
