/*
 * Base for pages shown in a CertificationFrameView. It holds a weak activity reference and a
 * resumed flag that onResume and onPause toggle; the frame view calls these on push and release.
 * Subclasses supply createView and may override the empty result and intent hooks.
 */
package com.kwai.opensdk.certification;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class CertificationPage {
    private WeakReference<Activity> activityRef;
    private int requestCode;
    private int resultCode;
    private Intent resultData = null;
    protected boolean resumed;

    /**
     * The data intent is not stored here.
     */
    public CertificationPage(Activity activity, Intent data) {
        activityRef = new WeakReference<>(activity);
    }

    protected final int CODE_SUCCESS = 1;
    protected final int CODE_FAILURE = 0;
    protected final int CODE_UNSET = -1;

    /**
     * Tears down every registered overlay, not just this page's own. For each one it passes this
     * page's request code, result code and data to that overlay's top page, then releases the
     * overlay, and finally empties the registry.
     */
    public void releaseAll() {
        Map<WeakReference<Activity>, CertificationFrameView> frameViews = CertificationFrameView.getFrameViews();
        for (Map.Entry<WeakReference<Activity>, CertificationFrameView> entry : frameViews.entrySet()) {
            CertificationFrameView frameView = entry.getValue();
            CertificationPage certificationPage = frameView.peek();
            if (certificationPage != null) {
                certificationPage.onActivityResult(requestCode, resultCode, resultData);
            }
            if (entry.getValue() != null) {
                entry.getValue().release();
            }
        }
        frameViews.clear();
    }

    public abstract View createView();

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void onNewIntent(Intent intent) {

    }

    public void onResume(Activity activity) {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    /**
     * Needs the activity to be alive, because the weak reference is dereferenced without a check.
     */
    protected void runOnUi(Runnable runnable) {
        activityRef.get().runOnUiThread(runnable);
    }

    public Activity getActivity() {
        return activityRef.get();
    }
}
