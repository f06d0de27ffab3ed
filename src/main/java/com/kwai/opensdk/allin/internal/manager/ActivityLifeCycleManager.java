/*
 * Once registered with the Application, it remembers the latest created or resumed activity for
 * code that needs one. It forwards start and stop to AppForegroundStatusManager and delivers
 * onCreate to the GlobalData listeners after a post to the main thread. When an activity is
 * destroyed, it closes that activity's overlays.
 */
package com.kwai.opensdk.allin.internal.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.overlay.OverlayManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import java.lang.ref.WeakReference;

/**
 * Follows the app's activities and hands their events to GlobalData's lifecycle listeners. A host
 * activity passes on onNewIntent and onRequestPermissionsResult itself, through the methods here.
 */
public class ActivityLifeCycleManager implements Application.ActivityLifecycleCallbacks {

    private static final ActivityLifeCycleManager sInstance = new ActivityLifeCycleManager();

    /**
     * Held weakly so a destroyed activity can still be collected. The reference is replaced, never
     * cleared in place, and starts empty so that getLastActivity gives null before any activity
     * exists.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);

    public static ActivityLifeCycleManager getInstance() {
        return sInstance;
    }

    public void init(Application application) {
        // Must be called before the first activity is created; otherwise that activity's onCreate
        // is never seen and it is not remembered until it resumes.
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * The activity most recently created or resumed, or null.
     */
    public Activity getLastActivity() {
        return lastActivity.get();
    }

    public void onNewIntent(Activity activity, Intent intent) {
        // Listeners are called in GlobalData's order, on the caller's thread.
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onNewIntent(activity, intent);
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
            listener.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
        // Stored at once, before the posted listener call, so requests made from the activity's
        // own onCreate already find it.
        lastActivity = new WeakReference<>(activity);
        // Posted, so the listeners see the activity after its own onCreate has finished.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // An activity that finished during its own onCreate is skipped, so listeners never
                // set up work for a screen that is closing.
                if (activity.isFinishing()) {
                    return;
                }
                for (ActivityLifeCycleListener listener : GlobalData.getActivityLifeCycleListener()) {
                    listener.onCreate(activity);
                }
            }
        });
    }

    @Override
    public void onActivityStarted(Activity activity) {
        AppForegroundStatusManager.getInstance().onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming sets the reference again, so returning to an older activity makes it the last
        // one once more.
        lastActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        AppForegroundStatusManager.getInstance().onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared only when the destroyed activity is the remembered one, so destroying a
        // background activity leaves the current one in place.
        if (lastActivity.get() == activity) {
            lastActivity = new WeakReference<>(null);
        }
        // The overlays go with their activity; registered, their views would keep it in memory.
        OverlayManager overlayManager = OverlayManager.find(activity);
        if (overlayManager != null) {
            overlayManager.closeAll();
        }
    }
}
