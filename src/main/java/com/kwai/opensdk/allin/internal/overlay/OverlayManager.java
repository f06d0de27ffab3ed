/*
 * Keeps one stack of overlay pages per activity, drawn inside a dimmed full-screen layer that is
 * added to the activity's decor view. Managers live in a static map keyed by weak references to
 * their activities, so lookups go through find, which compares the referents rather than the keys.
 * push moves a page to the top of the stack and shows it, and closeAll detaches every page,
 * removes the layer and drops the manager from the map.
 */
package com.kwai.opensdk.allin.internal.overlay;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OverlayManager {

    /**
     * A concurrent map, so managers can remove themselves while another loop walks the entries, as
     * OverlayPage.closeAll does.
     */
    private static Map<WeakReference<Activity>, OverlayManager> instances = new ConcurrentHashMap<>();
    private final FrameLayout container;
    private WeakReference<Activity> activityRef;
    private List<OverlayPage> pages = new ArrayList<>();

    /**
     * The empty listener makes the backdrop clickable, so taps on it are consumed and do not reach
     * the activity below.
     */
    private View.OnClickListener blankClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };


    /**
     * The activity must still be alive here, because attachContainer dereferences the weak
     * reference. The layer starts hidden until a page is shown.
     */
    public OverlayManager(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.parseColor("#88000000"));
        container.setOnClickListener(blankClickListener);
        container.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setVisibility(View.GONE);
        attachContainer();
    }

    public static OverlayManager create(Activity activity) {
        OverlayManager overlayManager = new OverlayManager(activity);
        // The key is this manager's own reference object, and release removes by that same object;
        // a new WeakReference to the same activity would not match as a key.
        instances.put(overlayManager.activityRef, overlayManager);
        return overlayManager;
    }

    public static OverlayManager find(Activity activity) {
        for (Map.Entry<WeakReference<Activity>, OverlayManager> m : instances.entrySet()) {
            if (m != null && m.getKey()!=null && m.getKey().get() != null && activity.equals(m.getKey().get())) {
                return m.getValue();
            }
        }

        return null;
    }

    public static Map<WeakReference<Activity>, OverlayManager> getInstances() {
        return instances;
    }


    private void release() {
        detachContainer();
        instances.remove(OverlayManager.this.activityRef);
    }

    /**
     * True while any manager is registered for any activity, even one whose page stack is empty.
     */
    public static boolean hasOverlays() {
        return instances.size() > 0;
    }

    public void attachContainer() {
        ViewGroup parent = (ViewGroup) activityRef.get().getWindow().getDecorView();
        parent.addView(container);
    }

    public void detachContainer() {
        ViewGroup parent = (ViewGroup) container.getParent();
        if (parent != null) {
            parent.removeView(container);
        }
    }

    /**
     * Removing first keeps each page in the list once: pushing A, B, then A again leaves [B, A].
     * The view is placed in the container before onAttach runs.
     */
    public void push(OverlayPage page) {
        pages.remove(page);
        pages.add(page);
        this.showTop();
        page.onAttach(activityRef.get());
    }


    /**
     * Only the top page's view is added again; views of earlier pages stay in the container
     * beneath it.
     */
    public void showTop() {
        if (this.pages.size() > 0) {
            container.setVisibility(View.VISIBLE);
            OverlayPage top = this.pages.get(this.pages.size() - 1);
            if (top != null) {
                View view = top.createView();
                // A page pushed again brings its view to the top instead of adding it twice.
                container.removeView(view);
                container.addView(view, createLayoutParams());
            }
        }
    }

    public OverlayPage top() {
        OverlayPage top = null;
        if (this.pages.size() > 0) {
            top = this.pages.get(this.pages.size() - 1);
        }
        return top;
    }

    public void closeAll() {
        for (OverlayPage page : pages) {
            page.onDetach();
        }
        container.removeAllViews();
        release();
        pages.clear();
    }

    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

}
