/*
 * Keeps one shared instance holding an on/off flag and a change listener; it only stores them, and
 * the code that reads them decides when to act.
 */
package com.kwai.opensdk.allin.client;

import java.util.List;

/**
 * The game's switch for A/B config lookups, and its listener for values that take effect at once.
 */
public class ABConfigClient {

    /**
     * Created at class load, so getInstance always returns this same non-null object.
     */
    private static final ABConfigClient instance = new ABConfigClient();

    /**
     * Volatile so a write on one thread is seen by reads on other threads.
     */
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

    public interface ChangeListener {
        /**
         * These keys got a new value from the server that takes effect at once.
         */
        void addEffectiveImmediatelyKey(List<String> keys);
    }
}
