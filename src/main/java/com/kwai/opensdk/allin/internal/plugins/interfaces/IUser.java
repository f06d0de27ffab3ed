/*
 * The login plugin contract: a support check by method name, session calls, data reports, and
 * account and floating-window calls. Only showAccountCenter, showFloat and hideFloat take an
 * Activity.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import android.app.Activity;

import com.kwai.opensdk.allin.client.model.ReportModel;

/**
 * Channel login plugin. Results go back through AllInServer.
 */
public interface IUser {

    boolean isMethodSupport(String methodName);

    void login();

    void logoff();

    void reportExtraData(ReportModel model);

    void realNameRegister();

    void queryAntiAddiction();

    void switchLogin();

    void showAccountCenter(Activity activity);

    void showFloat(Activity activity);

    void hideFloat(Activity activity);
}
