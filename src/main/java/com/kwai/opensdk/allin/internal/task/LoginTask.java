/*
 * Passes every permission result this task receives, whatever its request code, unchanged to the
 * UserPlugin singleton. The task overrides no other hook.
 */
package com.kwai.opensdk.allin.internal.task;

import android.app.Activity;

import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;

/**
 * Hands the answer to the storage permission that a login asked for back to UserPlugin, which then
 * goes on with the login.
 */
public class LoginTask extends TaskDespatchManager.Task {
    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        UserPlugin.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
