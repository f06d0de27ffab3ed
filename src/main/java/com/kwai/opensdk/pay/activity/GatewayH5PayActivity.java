/*
 * Same screen and request as GatewayPayActivity, but it sends pay_type "h5".
 */
package com.kwai.opensdk.pay.activity;

/**
 * The SDK's pay page for the H5 route.
 */
public class GatewayH5PayActivity extends GatewayPayActivity {

    @Override
    protected String getPayType() {
        return "h5";
    }
}
