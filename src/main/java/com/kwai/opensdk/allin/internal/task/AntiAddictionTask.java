/*
 * Turns "addiction" action values into anti-addiction state and, unless the host draws its own UI,
 * shows or clears on-screen tips. On init success the processor is registered with ActionTask, but
 * only when hosting mode is on. Each value is parsed as JSON into an AntiAddictInfo, passed to the
 * delegate if one is set, and then drawn on the UI thread over the most recently tracked activity.
 */
package com.kwai.opensdk.allin.internal.task;

import android.app.Activity;

import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.internal.overlay.AntiAddictionHostingManager;
import com.kwai.opensdk.allin.internal.overlay.OverlayManager;
import com.kwai.opensdk.allin.internal.overlay.SimpleTipOverlay;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;

import org.json.JSONObject;

public class AntiAddictionTask extends TaskDespatchManager.Task {
    private ActionTask.ActionProcesser actionProcesser = new ActionTask.ActionProcesser() {
        @Override
        public void process(Object value) {
            // Fields missing from the JSON fall back to optX defaults (false, empty string, 0).
            // Any parse error is logged together with the raw value, and no tip is shown.
            if (value == null) {
                return;
            }
            try {
                JSONObject json = new JSONObject(value.toString());
                AntiAddictInfo model = new AntiAddictInfo();
                model.setAnonymous(json.optBoolean("anonymous"));
                model.setCanClose(json.optBoolean("canClose"));
                model.setMessage(json.optString("message"));
                model.setStatus(json.optInt("status"));
                if (AntiAddictionHostingManager.getDelegate() != null) {
                    AntiAddictionHostingManager.getDelegate().didAddictInfoUpdate(model);
                }
                // The delegate is always notified first; custom-UI mode only suppresses the
                // built-in overlay.
                if (AntiAddictionHostingManager.isCustomUi()) {
                    return;
                }
                showTip(model);
            } catch (Exception e) {

                Flog.e("AntiAddictionHostingTas", e.getMessage() + "  value " + value);
            }
        }

        @Override
        public void onFailed() {

        }

        @Override
        public void onNoConfig() {

        }
    };

    @Override
    public void onInitSuccess() {
        super.onInitSuccess();
        if (AntiAddictionHostingManager.isHosting()) {
            ActionTask.registerActionProcess("addiction", actionProcesser);
        }
    }

    private void showTip(final AntiAddictInfo info) {
        if (info == null) {
            return;
        }
        if (AntiAddictionHostingManager.isCustomUi()) {
            return;
        }
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // Without a tracked activity, the update is dropped silently.
                Activity activity = ActivityLifeCycleManager.getInstance().getLastActivity();
                if (activity != null) {
                    // A normal status closes every overlay on that activity; any other status
                    // shows a tip.
                    if (info.isNormal()) {
                        OverlayManager manager = OverlayManager.find(activity);
                        if (manager != null) {
                            manager.closeAll();
                        }
                    } else {

                        // No tip is shown while the delegate reports active gameplay.
                        if (AntiAddictionHostingManager.getDelegate() != null && AntiAddictionHostingManager.getDelegate().isGaming()) {

                            return;
                        }

                        SimpleTipOverlay.show(activity, info.getMessage(), info.isCanClose());


                    }
                }
            }
        });
    }


}
