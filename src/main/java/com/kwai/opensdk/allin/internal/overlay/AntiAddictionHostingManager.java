/*
 * Holds the game's anti-addiction delegate and custom-UI flag in static fields and routes them by
 * hosting mode. The mode is asked of the SDK plugin on each call and is not cached, so it can
 * differ between calls. When not hosting, settings and status syncs are passed on to the addiction
 * plugin if one is loaded. When hosting, the values are only kept here for the overlay code to
 * read, and a sync starts a queued action task instead.
 */
package com.kwai.opensdk.allin.internal.overlay;

import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;
import com.kwai.opensdk.allin.internal.LocalPayPlugin;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.PluginsManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.plugins.interfaces.IAddicted;
import com.kwai.opensdk.allin.internal.plugins.interfaces.ISdk;
import com.kwai.opensdk.allin.internal.task.ActionTask;

import java.util.List;

public class AntiAddictionHostingManager {

    private static AllInAntiAddictDelegate delegate ;
    private static boolean customUi;

    private static IAddicted getAddicted(){
        return PluginsManager.getInstance().getPluginInstance(IAddicted.class);
    }

    /**
     * Uses the local plugin only when no SDK plugin is registered and the local one is enabled;
     * otherwise the result is the SDK plugin, which may be null.
     */
    private static ISdk getSdk() {
        ISdk sdk = PluginsManager.getInstance().getPluginInstance(ISdk.class);
        return sdk == null && LocalPayPlugin.getInstance().isEnabled() ? LocalPayPlugin.getInstance() : sdk;
    }

    /**
     * The delegate is stored in both modes, so getDelegate returns it even when the plugin has
     * also received it.
     */
    public static void setDelegate(AllInAntiAddictDelegate _delegate) {
        Flog.v("AntiAddictionHostingMan"," has setupAntiAddictDelegate");
        AntiAddictionHostingManager.delegate = _delegate;
        if (!isHosting()) {
            IAddicted addicted = getAddicted();
            if (null != addicted) {
                addicted.registerAntiAddictDelegate(_delegate);
            }
        }
    }

    public static void setCustomUi(boolean enable) {
        Flog.v("AntiAddictionHostingMan"," enableCustomUi "+enable);
        customUi = enable;
        if (!isHosting()) {
            IAddicted addicted = getAddicted();
            if (null != addicted) {
                addicted.enableCustomUI(enable);
            }
        }
    }

    public static void syncStatus() {
        Flog.v("AntiAddictionHostingMan"," syncAntiAddictStatus ");
        if (isHosting()) {
            List<TaskDespatchManager.Task> tasks = TaskDespatchManager.getTasks();
            if (tasks != null && tasks.size() > 0) {
                // Only the first action task is started
                for (TaskDespatchManager.Task task : tasks) {
                    if (task instanceof ActionTask) {
                        ((ActionTask) task).onImmediateStart();
                        return;
                    }
                }
            }
        }else {
            IAddicted addicted = getAddicted();
            if (null != addicted){
                addicted.syncAntiAddictStatus();
            }
        }
    }

    /**
     * Returns false when no SDK is found, which sends every call down the plugin path.
     */
    public static boolean isHosting() {
        ISdk sdk = getSdk();
        if (null != sdk) {
            return sdk.needHostingAddictionByAllIn();
        }
        return false;
    }

    public static AllInAntiAddictDelegate getDelegate() {
        return delegate;
    }

    public static boolean isCustomUi() {
        return customUi;
    }
}
