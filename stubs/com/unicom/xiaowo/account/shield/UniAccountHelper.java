// Stand-in for the carrier one-tap login SDK (the CUCC carrier), which is outside code and not rebuilt
// here. It holds only the members that CUCCPWFree calls. Instead of asking the operator's gateway,
// it reads the SIM's line number through TelephonyManager: getLoginPhone answers that number masked
// as "130****0000" in resultData.mobile, and login answers resultData.access_token, computed from
// the app id, app key and number (SHA-256, hex) and ending in ":" and the number, as the sign-in
// stand-in reads it. Before init, or without a readable number, both answer resultCode 1.
package com.unicom.xiaowo.account.shield;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONObject;

import java.security.MessageDigest;

public class UniAccountHelper {
    private static final UniAccountHelper instance = new UniAccountHelper();
    private String appId;
    private String appKey;

    public static UniAccountHelper getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void getLoginPhone(Context context, ResultListener listener) {
        String number = readNumber(context);
        JSONObject data = new JSONObject();
        try {
            if (number != null) {
                data.put("mobile", number.substring(0, 3) + "****" + number.substring(number.length() - 4));
            }
        } catch (Exception e) {
            number = null;
        }
        listener.onResult(result(number, data));
    }

    public void login(Context context, ResultListener listener) {
        String number = readNumber(context);
        JSONObject data = new JSONObject();
        try {
            if (number != null) {
                data.put("access_token", sha256(appId + ":" + appKey + ":" + number) + ":" + number);
            }
        } catch (Exception e) {
            number = null;
        }
        listener.onResult(result(number, data));
    }

    private String result(String number, JSONObject data) {
        JSONObject result = new JSONObject();
        try {
            if (appId == null) {
                result.put("resultCode", 1);
                result.put("resultMsg", "not initialised");
            } else if (number == null) {
                result.put("resultCode", 1);
                result.put("resultMsg", "no phone number on this SIM");
            } else {
                result.put("resultCode", 0);
                result.put("resultMsg", "success");
            }
            result.put("resultData", data.toString());
        } catch (Exception e) {
            // put only fails on a null key
        }
        return result.toString();
    }

    /**
     * The SIM's number as 11 digits without the country code, or null when it cannot be read.
     */
    private String readNumber(Context context) {
        try {
            TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String line = tm == null ? null : tm.getLine1Number();
            if (TextUtils.isEmpty(line)) {
                return null;
            }
            String digits = line.replaceAll("[^0-9]", "");
            if (digits.length() == 13 && digits.startsWith("86")) {
                digits = digits.substring(2);
            }
            return digits.length() >= 7 ? digits : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    private static String sha256(String text) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
