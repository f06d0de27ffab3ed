/*
 * Its only hook hands GlobalData's context to AzerothInitializer.init when the main-process
 * app-start event fires.
 */
package com.kwai.opensdk.allin.internal.task;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;

/**
 * Starts the middleware when the app starts.
 */
public class StartupTask extends TaskDespatchManager.Task {

    @Override
    public void onAppStartMainProcess() {
        AzerothInitializer.init(GlobalData.getContext());
    }
}
