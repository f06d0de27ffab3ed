/*
 * Declares the three activity events the SDK passes on: onCreate comes from the lifecycle
 * callbacks, while the other two arrive only when the host activity forwards them.
 */
package com.kwai.opensdk.allin.internal.fusion;

import android.app.Activity;
import android.content.Intent;

/**
 * Activity events that the SDK hands to the listeners registered in GlobalData.
 */
public interface ActivityLifeCycleListener {

    /**
     * Called once the activity's own onCreate has finished.
     */
    void onCreate(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);
}
