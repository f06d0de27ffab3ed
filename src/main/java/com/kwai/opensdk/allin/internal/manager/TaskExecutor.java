/*
 * A singleton that passes each runnable straight to ThreadUtil's shared pool, so these tasks share
 * threads with the SDK's other background work.
 */
package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.internal.server.ThreadUtil;

/**
 * Runs plugin work off the main thread.
 */
public class TaskExecutor {

    private static final TaskExecutor sInstance = new TaskExecutor();

    public static TaskExecutor getInstance() {
        return sInstance;
    }

    public void execute(Runnable runnable) {
        ThreadUtil.execute(runnable);
    }
}
