// Stand-in for the carrier one-tap login SDK (the CMCC carrier), which is outside code and not rebuilt
// here. It holds only the members that CMCCPWFree calls. Instead of asking the operator's gateway,
// it reads the SIM's line number (standin.SimLine): getPhoneInfo answers that number masked as
// "138****0000", and loginAuth a token that ends in ":" and the number, as the sign-in stand-in
// reads it. Without a readable number both answer resultCode 200.
package com.cmic.sso.sdk.auth;

import android.content.Context;

import org.json.JSONObject;

import standin.SimLine;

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
        String number = SimLine.number(context);
        JSONObject result = new JSONObject();
        try {
            if (number == null) {
                result.put("resultCode", CODE_NO_NUMBER);
                result.put("desc", "no phone number on this SIM");
            } else {
                result.put("resultCode", CODE_SUCCESS);
                result.put("desc", "success");
                result.put("securityphone", SimLine.masked(number));
            }
        } catch (Exception e) {
            result = null;
        }
        listener.onGetTokenComplete(result);
    }

    public void loginAuth(String appId, String appKey, TokenListener listener) {
        String number = SimLine.number(context);
        JSONObject result = new JSONObject();
        try {
            if (number == null) {
                result.put("resultCode", CODE_NO_NUMBER);
                result.put("resultDesc", "no phone number on this SIM");
            } else {
                result.put("resultCode", CODE_SUCCESS);
                result.put("resultDesc", "success");
                result.put("token", SimLine.token(appId, number));
            }
        } catch (Exception e) {
            result = null;
        }
        listener.onGetTokenComplete(result);
    }
}
