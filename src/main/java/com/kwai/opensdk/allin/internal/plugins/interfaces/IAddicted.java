/*
 * The contract an anti-addiction plugin implements: it takes the game's delegate, a custom-UI
 * switch, and a request to sync status.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;

/**
 * Anti-addiction plugin, used when this SDK does not host anti-addiction itself.
 */
public interface IAddicted {

    void registerAntiAddictDelegate(AllInAntiAddictDelegate delegate);

    void enableCustomUI(boolean enable);

    void syncAntiAddictStatus();
}
