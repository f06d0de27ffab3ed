/*
 * Two shared dispatch targets, both created when the class loads: an unbounded cached thread pool
 * for blocking work and a handler bound to the main looper.
 */
package com.kwai.opensdk.allin.internal.server;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

    /**
     * A cached pool starts a new thread whenever none is idle, so many blocking tasks at once mean
     * as many threads.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs the task on a background pool.
     */
    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }

    /**
     * Always posts the task to the main looper, so it runs later even when called there.
     */
    public static void executeUI(Runnable runnable) {
        sMainHandler.post(runnable);
    }
}
