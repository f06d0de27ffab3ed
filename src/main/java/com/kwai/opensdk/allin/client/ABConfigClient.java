package com.kwai.opensdk.allin.client;

import com.kwai.opensdk.allin.internal.task.ABConfigTask;

import java.util.List;

/**
 * The game's access to A/B config values. Lookups answer only while the game has enabled them.
 */
public class ABConfigClient {

    private static final ABConfigClient instance = new ABConfigClient();

    private volatile boolean enable;
    private volatile ChangeListener changeListener;

    public static ABConfigClient getInstance() {
        return instance;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public ChangeListener getChangeListener() {
        return changeListener;
    }

    public void setChangeListener(ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * @return the value of the key, or null when lookups are disabled or the key is unknown
     */
    public Object getValue(String key) {
        return ABConfigTask.getInstance().getValue(key);
    }

    public interface ChangeListener {
        /**
         * These keys got a new value from the server that takes effect at once.
         */
        void addEffectiveImmediatelyKey(List<String> keys);
    }
}
