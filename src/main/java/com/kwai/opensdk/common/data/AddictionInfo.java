package com.kwai.opensdk.common.data;

import org.json.JSONObject;

/**
 * Anti-addiction state sent by the server ("addiction" object). The SDK reads only the heartbeat
 * interval in ms.
 */
public class AddictionInfo {
    private long interval;

    /**
     * Returns null for a null object.
     */
    public static AddictionInfo toAddictionInfo(JSONObject json) {
        if (json == null) {
            return null;
        }
        AddictionInfo info = new AddictionInfo();
        info.interval = json.optLong("interval");
        return info;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }
}
