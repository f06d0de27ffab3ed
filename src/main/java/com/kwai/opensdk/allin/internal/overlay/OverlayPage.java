/*
 * Base for pages shown by the overlay manager: subclasses supply the view and may react to new
 * intents and results, while the base records whether the page is attached. Its closeAll acts on
 * every activity's overlays, not only this page.
 */
package com.kwai.opensdk.allin.internal.overlay;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class OverlayPage {

    private WeakReference<Activity> activityRef;
    protected boolean attached;
    private Intent data = null;
    private int requestCode;
    private int resultCode;

    public OverlayPage(Activity activity, Intent intent) {
        this.activityRef = new WeakReference<>(activity);
    }

    public abstract View createView();

    public void onAttach(Activity activity) {
        attached = true;
    }

    public void onDetach() {
        attached = false;
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void readIntent(Intent intent) {

    }

    public void onNewIntent(Intent intent) {
    }

    /**
     * Walks every registered manager, gives its top page the stored result fields, and closes it.
     * Each manager's release removes it from the map during the loop, and the final clear drops
     * any entries left.
     */
    public void closeAll() {
        Map<WeakReference<Activity>, OverlayManager> instances = OverlayManager.getInstances();
        for (Map.Entry<WeakReference<Activity>, OverlayManager> m : instances.entrySet()) {
            OverlayPage top = m.getValue().top();
            if (top != null) {
                top.onActivityResult(requestCode, resultCode, data);
            }
            if (instances != null)
                m.getValue().closeAll();
        }
        instances.clear();
    }
}
