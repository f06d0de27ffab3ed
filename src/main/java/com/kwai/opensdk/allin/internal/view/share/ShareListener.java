/*
 * Receives one AllInWebViewShareOption per pick; the implementer decides what sharing it triggers.
 */
package com.kwai.opensdk.allin.internal.view.share;

import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;

/**
 * 分享面板中选中的分享渠道
 */
public interface ShareListener {

    void onShare(AllInWebViewShareOption option);
}
