/*
 * Performs the one-time setup the rest of the SDK relies on. It stores the application context and
 * a main-thread handler in GlobalData, starts following activities through
 * ActivityLifeCycleManager and prepares FileDownloader. It then starts MonitorUploader on the main
 * thread. A flag checked under the lock turns every later call into a no-op.
 */
package com.kwai.opensdk.allin.internal.env;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.monitor.MonitorUploader;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.liulishuo.filedownloader.FileDownloader;

/**
 * Sets the SDK up inside the app, at app start (MonitorProvider.attachInfo), once per process.
 */
public class SdkEnvironment {

    private static final SdkEnvironment sInstance = new SdkEnvironment();

    private boolean initialized = false;

    public static SdkEnvironment getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context) {
        // The flag is set before the work, so a second caller, even one that waited on the lock,
        // returns at once.
        if (initialized) {
            return;
        }
        initialized = true;
        // Only the application context is kept, so passing an Activity here does not hold on to
        // that activity.
        final Application application = (Application) context.getApplicationContext();
        GlobalData.setContext(application);
        GlobalData.setMainThreadHanlder(new Handler(Looper.getMainLooper()));
        ActivityLifeCycleManager.getInstance().init(application);
        FileDownloader.setup(application);
        // Posted, so the monitor's provider has finished attaching before the uploader uses it.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                MonitorUploader.init(application);
            }
        });
    }
}
