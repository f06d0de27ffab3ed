/*
 * Two calls that need an Activity: cash out a counted product, or show the cash list for a
 * user-info string.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Activity;

/**
 * Cash-out part of a pay plugin. Results go back through AllInServer.
 */
public interface ICash {

    void cash(Activity activity, String productId, int count);

    void showCashList(Activity activity, String userInfo);
}
