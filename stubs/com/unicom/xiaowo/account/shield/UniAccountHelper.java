// Stand-in for the carrier one-tap login SDK (the CUCC carrier), which is outside code and not rebuilt
// here. It holds only the members that CUCCPWFree calls. Instead of asking the operator's gateway,
// it reads the SIM's line number (standin.SimLine): getLoginPhone answers that number masked as
// "130****0000" in resultData.mobile, and login answers resultData.access_token, a token that ends
// in ":" and the number, as the sign-in stand-in reads it. Before init, or without a readable
// number, both answer resultCode 1.
package com.unicom.xiaowo.account.shield;

import android.content.Context;

import org.json.JSONObject;

import standin.SimLine;

public class UniAccountHelper {
    private static final UniAccountHelper instance = new UniAccountHelper();
    private String appId;

    public static UniAccountHelper getInstance() {
        return instance;
    }

    public void init(Context context, String appId, String appKey) {
        this.appId = appId;
    }

    public void getLoginPhone(Context context, ResultListener listener) {
        String number = SimLine.number(context);
        JSONObject data = new JSONObject();
        try {
            if (number != null) {
                data.put("mobile", SimLine.masked(number));
            }
        } catch (Exception e) {
            number = null;
        }
        listener.onResult(result(number, data));
    }

    public void login(Context context, ResultListener listener) {
        String number = SimLine.number(context);
        JSONObject data = new JSONObject();
        try {
            if (number != null) {
                data.put("access_token", SimLine.token(appId, number));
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
}
