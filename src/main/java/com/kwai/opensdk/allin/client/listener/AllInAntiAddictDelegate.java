/*
 * Game callbacks for anti-addiction: new state, whether play is ongoing, and a forced logout.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.AntiAddictInfo;

public interface AllInAntiAddictDelegate {

    void didAddictInfoUpdate(AntiAddictInfo info);

    /**
     * While this answers true, no anti-addiction tip is shown.
     */
    boolean isGaming();

    void forceLogout();
}
