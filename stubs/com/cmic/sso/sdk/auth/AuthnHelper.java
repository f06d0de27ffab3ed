// Stand-in for the carrier one-tap login SDK (the CMCC carrier), which is outside code and not rebuilt
// here. It holds only the members that CMCCPWFree calls. Instead of asking the operator's gateway,
// it reads the SIM's line number through TelephonyManager: getPhoneInfo answers that number masked
// as "138****0000", and loginAuth answers a token computed from the app id, app key and number
// (SHA-256, hex) and ending in ":" and the number, as the sign-in stand-in reads it. Without a
// readable number both answer resultCode 200.
package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONObject;

import java.security.MessageDigest;

public class AuthnHelper {
    private static final int CODE_SUCCESS = 103000;
    private static final int CODE_NO_NUMBER = 200;
    private static AuthnHelper instance;
    private final Context context;

    private AuthnHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AuthnHelper(context);
        }
        return instance;
    }

    public void getPhoneInfo(String appId, String appKey, TokenListener listener) {
        String number = readNumber();
        JSONObject result = new JSONObject();
        try {
            if (number == null) {
                result.put("resultCode", CODE_NO_NUMBER);
                result.put("desc", "no phone number on this SIM");
            } else {
                result.put("resultCode", CODE_SUCCESS);
                result.put("desc", "success");
                result.put("securityphone", number.substring(0, 3) + "****" + number.substring(number.length() - 4));
            }
        } catch (Exception e) {
            result = null;
        }
        listener.onGetTokenComplete(result);
    }

    public void loginAuth(String appId, String appKey, TokenListener listener) {
        String number = readNumber();
        JSONObject result = new JSONObject();
        try {
            if (number == null) {
                result.put("resultCode", CODE_NO_NUMBER);
                result.put("resultDesc", "no phone number on this SIM");
            } else {
                result.put("resultCode", CODE_SUCCESS);
                result.put("resultDesc", "success");
                result.put("token", sha256(appId + ":" + appKey + ":" + number) + ":" + number);
            }
        } catch (Exception e) {
            result = null;
        }
        listener.onGetTokenComplete(result);
    }

    /**
     * The SIM's number as 11 digits without the country code, or null when it cannot be read.
     */
    private String readNumber() {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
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
