/*
 * Builds the authorization page URL from the stored app id and state, the SDK's request type and
 * scope, and the SDK context, then stores it as extra_url. When these are its only extras, no
 * extra_cookie is present, so AuthorizationPageView skips its cookie step.
 */
package com.kwai.opensdk.login.request.h5;

import android.os.Bundle;

import com.kwai.opensdk.AuthConstants;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.WebUrlBuilder;

/**
 * Fills the extras of H5ActivityView: the authorization page URL for the app id and state.
 */
public class H5LoginRequest {
    private final String appId;
    private final String state;

    public H5LoginRequest(String appId, String state, String transaction, String command) {
        this.appId = appId;
        this.state = state;
    }

    public void fillBundle(Bundle bundle) {
        bundle.putString("extra_url", WebUrlBuilder.buildAuthUrl(appId, AuthConstants.REQUEST_TYPE, state,
                AuthConstants.getScope(), KwaiAPIFactory.getContext()));
    }
}
