/*
 * A receiver that does no work of its own. Every broadcast it gets, whatever its action, goes
 * unchanged to TaskDespatchManager's static onReceive.
 */
package com.kwai.opensdk.allin.internal.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;

/**
 * Hands connectivity changes to TaskDespatchManager.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TaskDespatchManager.onReceive(context, intent);
    }
}
