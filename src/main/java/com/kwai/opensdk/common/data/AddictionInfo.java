package com.kwai.opensdk.common.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Anti-addiction state sent by the server ("addiction" object): status, the tip to show, whether
 * the tip may be closed, whether the account is a guest, and the heartbeat interval in ms.
 */
public class AddictionInfo {
    private int status;
    private String message;
    private boolean canClose;
    private boolean anonymous;
    private long interval;

    /**
     * Returns null for a null object.
     */
    public static AddictionInfo toAddictionInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        AddictionInfo info = new AddictionInfo();
        info.status = json.optInt("status");
        info.message = json.optString("message");
        info.canClose = json.optBoolean("canClose");
        info.anonymous = json.optBoolean("anonymous");
        info.interval = json.optLong("interval");
        return info;
    }

    /**
     * Same keys as toAddictionInfo reads.
     */
    JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("status", status);
        json.put("message", message);
        json.put("canClose", canClose);
        json.put("anonymous", anonymous);
        json.put("interval", interval);
        return json;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
