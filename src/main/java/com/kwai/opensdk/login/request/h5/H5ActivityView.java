/*
 * Adds no code of its own: the WebView, the close button and the RESULT_OK or RESULT_CANCELED
 * results all come from AuthorizationPageView.
 */
package com.kwai.opensdk.login.request.h5;

import android.app.Activity;
import android.content.Intent;

import com.kwai.opensdk.login.web.auth.AuthorizationPageView;

/**
 * The in-app H5 authorization page: the authorization page, loaded without a session cookie, so
 * the user signs in on the page itself.
 */
public class H5ActivityView extends AuthorizationPageView {

    public H5ActivityView(Activity activity, Intent intent) {
        super(activity, intent);
    }
}
