package com.kwai.opensdk.allin.internal.plugins.interfaces;

/**
 * Channel SDK plugin.
 */
public interface ISdk {

    /**
     * True when this SDK, not the plugin, runs anti-addiction.
     */
    boolean needHostingAddictionByAllIn();
}
