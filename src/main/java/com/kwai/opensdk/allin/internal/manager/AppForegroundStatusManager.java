/*
 * Counts the started activities. A count going from 0 to 1 reports foreground, and one going from
 * 1 to 0 reports background. Each report carries a running change number and the time spent in the
 * previous state.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners when the app as a whole comes to the foreground (its first started
 * activity) or goes to the background (its last activity stopped).
 */
public class AppForegroundStatusManager {

    private static final AppForegroundStatusManager sInstance = new AppForegroundStatusManager();

    /**
     * Copy-on-write, so a listener may be registered while a notification is iterating.
     */
    private final List<AppForegroundChangeListener> listeners = new CopyOnWriteArrayList<>();

    private int startedCount = 0;
    private int changeCount = 0;
    /**
     * Starts at class load, so the first report's lifetime counts from then.
     */
    private long lastChangeTime = SystemClock.elapsedRealtime();

    public static AppForegroundStatusManager getInstance() {
        return sInstance;
    }

    public void registerForegroundChangeListener(AppForegroundChangeListener listener) {
        listeners.add(listener);
    }

    void onActivityStarted(Activity activity) {
        startedCount++;
        // Example: A starts (1, foreground), B starts (2), A stops (1), then B stops (0,
        // background); the middle steps report nothing.
        if (startedCount == 1) {
            notifyChanged(true, activity);
        }
    }

    void onActivityStopped(Activity activity) {
        // The guard keeps a stop without a matching start from driving the count below zero.
        if (startedCount > 0) {
            startedCount--;
            if (startedCount == 0) {
                notifyChanged(false, activity);
            }
        }
    }

    private void notifyChanged(boolean foreground, Activity activity) {
        long now = SystemClock.elapsedRealtime();
        long lifetime = now - lastChangeTime;
        lastChangeTime = now;
        changeCount++;
        for (AppForegroundChangeListener listener : listeners) {
            listener.onForegroundChanged(foreground, changeCount, lifetime, activity);
        }
    }

    public interface AppForegroundChangeListener {
        /**
         * @param changeCount the number of changes so far, this one included
         * @param lifetime    ms spent in the state that has just ended
         */
        void onForegroundChanged(boolean foreground, int changeCount, long lifetime, Activity activity);
    }
}
