/*
 * Shows an anti-addiction tip as an overlay page and keeps it in front while it is pending. The
 * tip text and close flag travel in an intent, and the latest intent is kept in a static field. A
 * shared lifecycle listener pushes a fresh copy of the tip onto each new activity that has no
 * overlay while any overlay is open. Calling show again updates the current top page instead of
 * stacking a second tip. Both buttons end in the global close, which also unregisters the listener
 * and forgets the pending intent.
 */
package com.kwai.opensdk.allin.internal.overlay;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListener;
import com.kwai.opensdk.allin.internal.fusion.ActivityLifeCycleListenerImpl;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.utils.ResUtil;
import com.kwai.opensdk.certification.CertificationApi;

/**
 * Anti-addiction tip with a single confirm button. The confirm button forces a logout through the
 * delegate and the account layer's listener, and then closes every overlay.
 */
public class SimpleTipOverlay extends OverlayPage {

    /**
     * Static and overwritten by each new instance and each new intent. It holds the tip to show
     * again in newly created activities, until closeAll clears it.
     */
    private static Intent pendingIntent;
    private String tipInfo;
    private View rootView;
    private boolean canClose;
    private TextView titleView;
    private TextView messageView;
    private TextView okView;
    private ImageView closeView;
    private TextView cancelView;

    // Shows the pending tip again on activities created while overlays are open
    private static ActivityLifeCycleListener lifeCycleListener = new ActivityLifeCycleListenerImpl() {
        @Override
        public void onCreate(Activity activity) {
            // The tip is added only for an activity without a manager, while some manager exists
            // and a tip is pending. After closeAll both the map and pendingIntent are empty, so no
            // copy appears.
            if (null == OverlayManager.find(activity) && OverlayManager.hasOverlays() && null != pendingIntent) {
                SimpleTipOverlay tipOverlay = new SimpleTipOverlay(activity, pendingIntent);
                OverlayManager overlayManager = OverlayManager.find(activity);
                if (overlayManager == null) {
                    overlayManager = OverlayManager.create(activity);
                }
                overlayManager.push(tipOverlay);
            }
        }
    };


    /**
     * readIntent must run before bindViews, because bindViews writes tipInfo and canClose into the
     * views.
     */
    public SimpleTipOverlay(Activity activity, Intent intent) {
        super(activity, intent);
        pendingIntent = intent;
        readIntent(intent);
        this.rootView = LayoutInflater.from(activity).inflate(ResUtil.getLayout(activity, "allin_kwai_simple_tip"), null);
        bindViews();
        // The listener is one static object shared by all instances.
        GlobalData.addActivityLifeCycleListener(lifeCycleListener);
    }

    /**
     * Shows the tip over the activity. An existing tip is updated in place so a second one is not
     * stacked on the activity.
     */
    public static void show(Activity activity, String tipInfo, boolean canClose) {
        Intent intent = new Intent();
        intent.putExtra("extra_tip_info", tipInfo);
        intent.putExtra("extra_can_close", canClose);
        OverlayManager manager = OverlayManager.find(activity);
        // onNewIntent goes to whatever page is on top: the base version ignores it, while a tip
        // rebinds its views. Example: calling show twice on one activity puts the second text into
        // the first tip.
        if (manager != null && manager.top() != null) {
            manager.top().onNewIntent(intent);
            Flog.v("AntiAddictionHostingTas", " onNewIntent ");
        } else {
            SimpleTipOverlay tipOverlay = new SimpleTipOverlay(activity, intent);
            (manager != null ? manager : OverlayManager.create(activity)).push(tipOverlay);
            Flog.v("AntiAddictionHostingTas", " add Frame ");
        }
    }

    /**
     * Runs again on each new intent, so it sets every view and listener from the current fields.
     * Resource ids are looked up by name through ResUtil.
     */
    public void bindViews() {
        titleView = rootView.findViewById(ResUtil.getId(getActivity(), "tv_dialog_title"));
        messageView = rootView.findViewById(ResUtil.getId(getActivity(), "tv_dialog_message"));
        okView = rootView.findViewById(ResUtil.getId(getActivity(), "tv_dialog_ok"));
        cancelView = rootView.findViewById(ResUtil.getId(getActivity(), "tv_dialog_cancel"));
        closeView = rootView.findViewById(ResUtil.getId(getActivity(), "close_btn"));

        titleView.setText(ResUtil.getString(getActivity(), "kwai_tip_addiction_title"));
        messageView.setText(tipInfo);
        okView.setText(ResUtil.getString(getActivity(), "kwai_tip_normal_i_know"));

        // canClose defaults to false, so the close button stays hidden unless the intent turns it
        // on.
        if (canClose) {
            closeView.setVisibility(View.VISIBLE);
        } else {
            closeView.setVisibility(View.GONE);
        }
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAll();
            }
        });

        // The confirm button notifies each logout path that is present, then closes the overlays
        // on every activity.
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AntiAddictionHostingManager.getDelegate() != null) {
                    AntiAddictionHostingManager.getDelegate().forceLogout();
                }
                if (CertificationApi.getAntiAddictListener() != null) {
                    CertificationApi.getAntiAddictListener().onForceLogout();
                }
                closeAll();
            }
        });

        // The layout's cancel button and its divider are hidden when present, which leaves a
        // single button.
        if (cancelView != null) {
            cancelView.setVisibility(View.GONE);
            View divideCenter = rootView.findViewById(ResUtil.getId(getActivity(), "divide_center"));
            if (divideCenter != null) {
                divideCenter.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View createView() {
        return rootView;
    }

    @Override
    public void readIntent(Intent intent) {
        super.readIntent(intent);
        if (intent != null) {
            tipInfo = intent.getStringExtra("extra_tip_info");
            canClose = intent.getBooleanExtra("extra_can_close", false);
        }
    }

    /**
     * Replacing pendingIntent makes activities created later show the updated tip.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pendingIntent = intent;
        readIntent(intent);
        bindViews();
    }

    @Override
    public void closeAll() {
        // The listener is removed after the global close so that no copy is pushed again.
        super.closeAll();
        GlobalData.removeActivityLifeCycleListener(lifeCycleListener);
        pendingIntent = null;
    }
}
