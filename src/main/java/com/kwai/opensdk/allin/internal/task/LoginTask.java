package com.kwai.opensdk.allin.internal.task;

import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;

/**
 * Registered with the other tasks; it has no work of its own at any hook.
 */
public class LoginTask extends TaskDespatchManager.Task {
}
