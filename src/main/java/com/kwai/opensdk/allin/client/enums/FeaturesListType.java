/*
 * Only one feature exists, so FEED_BACK is the one key registerFeatures can take.
 */
package com.kwai.opensdk.allin.client.enums;

/**
 * Features that the game registers parameters for through AllInSDKClient.registerFeatures.
 */
public enum FeaturesListType {
    FEED_BACK
}
