/*
 * Gives the account SDK code static access to settings held in the all-in layer: the debug flag,
 * device and global ids, the one JS bridge instance, and the one-tap login carriers. The carrier
 * methods rebuild their answer from ConfigSyncTask's communication_operator object on every call.
 * They therefore reflect whatever was last synced, and return null while no such object exists.
 * Permission results are passed to ActivityLifeCycleManager together with the activity on top of
 * ActivityStack.
 */
package com.kwai.opensdk.common.globalconfig;

import android.content.Context;

import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.WebViewJsBridgeProxyManager;
import com.kwai.opensdk.allin.internal.task.ConfigSyncTask;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.common.ActivityStack;
import com.kwai.opensdk.common.data.PWFreeParam;
import com.kwai.opensdk.common.data.PWFreeType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static settings of the account SDK. Device id, gid and the debug switch are the SDK-wide ones.
 */
public class GlobalConfig {

    /**
     * Created once when the class loads; every getJSBridgeProxy call returns this same instance.
     */
    private static JSBridgeProxy jsBridgeProxy = new WebViewJsBridgeProxyManager();

    public static boolean isDebug() {
        return Constant.DEBUG;
    }

    /**
     * The id comes from DataUtil without touching context, so any context gives the same value.
     */
    public static String getDeviceId(Context context) {
        return DataUtil.getDeviceId();
    }

    public static String getGid() {
        return DataUtil.getGlobalId();
    }

    /**
     * 0 unknown, 1 adult, 2 not adult. Nothing in the SDK reads it back.
     */
    public static void setCertificationState(int state) {
    }

    public static JSBridgeProxy getJSBridgeProxy() {
        return jsBridgeProxy;
    }

    /**
     * The carriers whose one-tap login the options enable (communication_operator).
     */
    public static PWFreeType[] getPWFreeTypes() {
        // Null when there is no operator config, and an empty array when the config names no known
        // carrier; the order follows HashMap iteration and is not stable.
        Map<PWFreeType, PWFreeParam> params = getPWFreeParams();
        return params == null ? null : params.keySet().toArray(new PWFreeType[0]);
    }

    /**
     * The credentials of each enabled carrier, from the options' communication_operator: an
     * object keyed by the carrier code, each {"app_id", "app_key", "passport_app_id"}.
     */
    public static Map<PWFreeType, PWFreeParam> getPWFreeParams() {
        JSONObject operators = ConfigSyncTask.getCommunicationOperator();
        if (operators == null) {
            return null;
        }
        Map<PWFreeType, PWFreeParam> params = new HashMap<>();
        for (PWFreeType type : PWFreeType.values()) {
            // Each enum constant is looked up by its numeric value written as a string, e.g. a
            // type whose getValue() is 2 reads key "2". Keys in the JSON that match no constant
            // are ignored, and a missing field becomes "" through optString.
            JSONObject param = operators.optJSONObject(String.valueOf(type.getValue()));
            if (param != null) {
                params.put(type, new PWFreeParam(param.optString("app_id"), param.optString("app_key"),
                        param.optString("passport_app_id")));
            }
        }
        return params;
    }

    /**
     * Hands a permission result of an SDK activity to the SDK's lifecycle listeners.
     */
    public static void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        ActivityLifeCycleManager.getInstance().onRequestPermissionsResult(ActivityStack.getInstance().getTopActivity(),
                requestCode, permissions, grantResults);
    }
}
