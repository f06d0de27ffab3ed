/*
 * Reads the manifest meta-data value under Constant.PUBLISH_APP_MARKET on every call, without
 * caching, and gives null when it is absent or unreadable.
 */
package com.kwai.opensdk.allin.internal.manager;

import com.kwai.opensdk.allin.internal.utils.AllInSdkUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;

/**
 * The app market the game was published to, from the manifest's "distribution-channels" meta-data.
 */
public class PublishAppMarket {

    public static String get() {
        return AllInSdkUtil.getMetaDataByKey(Constant.PUBLISH_APP_MARKET);
    }
}
