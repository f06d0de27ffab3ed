/*
 * Parsed once from a JSON object; only the interval can be changed afterwards.
 */
package com.kwai.opensdk.common.data;

import org.json.JSONObject;

/**
 * Anti-addiction state sent by the server ("addiction" object): status (0 is normal, any other value
 * means play must stop), the tip to show, whether the tip may be closed, and the heartbeat interval in
 * ms.
 */
public class AddictionInfo {
    private int status;
    private String message;
    private boolean canClose;
    private long interval;

    /**
     * Returns null for a null object.
     */
    public static AddictionInfo toAddictionInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        AddictionInfo info = new AddictionInfo();
        // The opt getters fill missing keys with defaults (status 0, message "", canClose false,
        // interval 0), so an empty object means normal play.
        info.status = json.optInt("status");
        info.message = json.optString("message");
        info.canClose = json.optBoolean("canClose");
        info.interval = json.optLong("interval");
        return info;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCanClose() {
        return canClose;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Lets a caller replace the server's interval after parsing.
     */
    public void setInterval(long interval) {
        this.interval = interval;
    }
}
