/*
 * Full-screen overlay, one per activity, that stacks CertificationPage views on top of the
 * activity's decor view. The constructor attaches it at once. create also registers it in a static
 * map keyed by a weak activity reference, and findFor scans that map so callers reuse an existing
 * overlay. push moves a page to the top, adds that page's view and resumes it. release pauses all
 * pages, removes their views, detaches the overlay and unregisters it. Detaching from the window
 * also drops the registry entry.
 */
package com.kwai.opensdk.certification;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kwai.opensdk.common.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CertificationFrameView {
    /**
     * WeakReference does not override equals, so keys match only by identity: lookups go through
     * findFor's scan, and removal needs the exact instance stored in activityRef.
     */
    private static Map<WeakReference<Activity>, CertificationFrameView> frameViews = new ConcurrentHashMap<>();
    private WeakReference<Activity> activityRef;
    private final FrameLayout frameLayout;
    private List<CertificationPage> pages = new ArrayList<>();
    /**
     * A view with a click listener consumes touches, so taps on the dimmed backdrop do not reach
     * the activity underneath.
     */
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    public CertificationFrameView(Activity context) {
        activityRef = new WeakReference<>(context);
        frameLayout = new FrameLayout(context);
        // ARGB with alpha 0x88, a translucent black backdrop.
        frameLayout.setBackgroundColor(Color.parseColor("#88000000"));
        frameLayout.setOnClickListener(emptyClickListener);
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Hidden until showTop has a page to display.
        frameLayout.setVisibility(View.GONE);
        // Attaching happens here, so an overlay built with the constructor is on screen but not
        // registered; only create adds the registry entry.
        attachToWindow();
    }

    public static CertificationFrameView create(Activity activity) {
        CertificationFrameView certificationFrameView = new CertificationFrameView(activity);
        frameViews.put(certificationFrameView.activityRef, certificationFrameView);
        return certificationFrameView;
    }

    /**
     * Skips entries whose activity has been collected and returns the first match, or null;
     * activity must be non-null because equals is called on it.
     */
    public static CertificationFrameView findFor(Activity activity) {
        for (Map.Entry<WeakReference<Activity>, CertificationFrameView> entry : frameViews.entrySet()) {
            if (entry != null && entry.getKey() != null && entry.getKey().get() != null) {
                Activity entryActivity = entry.getKey().get();
                if (activity.equals(entryActivity)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * True while any overlay is registered, including overlays that belong to other activities.
     */
    public static boolean hasActive() {
        return frameViews.size() > 0;
    }

    public static Map<WeakReference<Activity>, CertificationFrameView> getFrameViews() {
        return frameViews;
    }

    public void attachToWindow() {
        Activity context = activityRef.get();
        // Leaving the window (the activity is destroyed without release) drops the registry
        // entry, so the registry does not keep the activity.
        frameLayout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                frameViews.remove(activityRef);
            }
        });
        ViewGroup rootView = (ViewGroup) context.getWindow().getDecorView();
        rootView.addView(frameLayout);
    }

    public void detachFromWindow() {
        ViewGroup parent = (ViewGroup) frameLayout.getParent();
        if (parent != null) {
            parent.removeView(frameLayout);
        }
    }

    public void push(CertificationPage page) {
        // Remove-then-add means pushing a page that is already stacked moves it to the top instead
        // of listing it twice.
        pages.remove(page);
        pages.add(page);
        showTop();
        page.onResume(activityRef.get());
    }

    public void showTop() {
        if (pages.size() > 0) {
            frameLayout.setVisibility(View.VISIBLE);
            CertificationPage page = pages.get(pages.size() - 1);
            if (page != null) {
                // Each call adds a fresh view from createView, and views of earlier pages stay in
                // the layout underneath it.
                View view = page.createView();
                frameLayout.addView(view, createLayoutParams());
            }
        }
    }

    public CertificationPage peek() {
        CertificationPage page = null;
        if (pages.size() > 0) {
            page = pages.get(pages.size() - 1);
        }
        return page;
    }

    public void release() {
        for (CertificationPage page : pages) {
            // Pages are paused before their views are removed.
            page.onPause();
        }
        frameLayout.removeAllViews();
        unregister();
        pages.clear();
    }

    private void unregister() {
        detachFromWindow();
        try {
            frameViews.remove(activityRef);
        } catch (Exception e) {
            Log.e("CertificationFrameViewC", "release exception");
        }
    }

    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        return params;
    }
}
