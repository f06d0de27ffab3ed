/*
 * No-op base for ActivityLifeCycleListener: ActivityLifeCycleManager may call all three methods on
 * any registered listener, and here each does nothing.
 */
package com.kwai.opensdk.allin.internal.fusion;

import android.app.Activity;
import android.content.Intent;

/**
 * Empty listener; subclasses override the events they need.
 */
public class ActivityLifeCycleListenerImpl implements ActivityLifeCycleListener {

    @Override
    public void onCreate(Activity activity) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {

    }
}
