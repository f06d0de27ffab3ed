/*
 * Keeps a list of live activities, ordered by last creation or resume and filled by lifecycle
 * callbacks once register has hooked the application, and answers the top activity from it. Each
 * foreground change from AppForegroundStatusManager is passed on to every ForegroundListener with
 * the current list size and a derived time. The activity list is guarded by the instance lock. The
 * listener list is copy-on-write, so it is iterated without that lock.
 */
package com.kwai.opensdk.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.AppForegroundStatusManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks the app's live activities, and hands the SDK's foreground changes
 * (AppForegroundStatusManager) on to its listeners. It registers itself on the application of the
 * SDK's context the first time it is used, starting from the SDK's last known activity.
 */
public class ActivityStack implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        /**
         * @param foregroundTime the time (ms) the app last came to the foreground
         */
        void onForegroundChanged(boolean isForeground, int activityStackSize, long foregroundTime, Activity activity);
    }

    private static final ActivityStack instance = new ActivityStack();

    /**
     * Ordered oldest to newest, with no activity twice; the last entry that is not finishing is
     * the top activity.
     */
    private final List<Activity> activities = new ArrayList<>();
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    private boolean registered;

    /**
     * Runs once, when the static instance is created, so the forwarding listener is registered
     * once per process.
     */
    private ActivityStack() {
        AppForegroundStatusManager.getInstance().registerForegroundChangeListener(
                new AppForegroundStatusManager.AppForegroundChangeListener() {
                    @Override
                    public void onForegroundChanged(boolean foreground, int changeCount, long lifetime, Activity activity) {
                        int size;
                        // Only the size is read under the lock; listeners are called outside it,
                        // so they can call back into this class.
                        synchronized (ActivityStack.this) {
                            size = activities.size();
                        }
                        long now = System.currentTimeMillis();
                        for (ForegroundListener listener : listeners) {
                            // Coming to the foreground, the time is now; going to the background,
                            // it is now minus lifetime. For example, now 100000 and lifetime 30000
                            // give 70000.
                            listener.onForegroundChanged(foreground, size, foreground ? now : now - lifetime, activity);
                        }
                    }
                });
    }

    public static ActivityStack getInstance() {
        // Every access retries registration, so a context that was missing earlier is picked up on
        // a later call.
        instance.register();
        return instance;
    }

    private synchronized void register() {
        Context context = KwaiAPIFactory.getContext();
        // Without a context or an Application there is nothing to register on; the registered flag
        // prevents a second registration, which would deliver every callback twice.
        if (registered || context == null || !(context.getApplicationContext() instanceof Application)) {
            return;
        }
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        registered = true;
        // Activities resumed before registration sent no callback, so the last known one is seeded
        // to let getTopActivity answer at once.
        Activity last = ActivityLifeCycleManager.getInstance().getLastActivity();
        if (last != null) {
            activities.add(last);
        }
    }

    /**
     * The most recently resumed live activity that is not finishing, or null.
     */
    public synchronized Activity getTopActivity() {
        // Finishing activities are skipped here but stay in the list until they are destroyed.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    public void addForegroundListener(ForegroundListener listener) {
        // Null listeners and ones equal to an existing listener are ignored, so each listener is
        // called once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeForegroundListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Removing first moves an existing entry to the end instead of adding a duplicate.
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        // Destroyed activities leave the list, so it holds no dead references.
        activities.remove(activity);
    }
}
