/*
 * Builds a JSON string with errorCode and errorMsg fields; if putting a field throws, it logs the
 * error and returns whatever fields were already added.
 */
package com.kwai.opensdk.phonelogin.pwfree.auth;

import com.kwai.opensdk.common.util.Log;

import org.json.JSONObject;

public class PwFreeErrorUtil {
    public static String toErrorJson(int errorCode, String msg) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("errorCode", errorCode);
            obj.put("errorMsg", msg);
        } catch (Exception e) {
            Log.e("PWFreeCode", e.getMessage());
        }
        return obj.toString();
    }
}
