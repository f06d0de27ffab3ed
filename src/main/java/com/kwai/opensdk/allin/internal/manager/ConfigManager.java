/*
 * Exposes two ConfigSyncTask switches; each call reads the value stored at that moment, so the
 * results can change after a sync.
 */
package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.internal.task.ConfigSyncTask;

/**
 * The switches of the remote option config that ConfigSyncTask stores.
 */
public class ConfigManager {

    public static boolean isABTestEnable() {
        return ConfigSyncTask.isAbTestEnabled();
    }

    public static boolean needIdentifierCollection() {
        return ConfigSyncTask.isIdentifierCollectionEnabled();
    }
}
