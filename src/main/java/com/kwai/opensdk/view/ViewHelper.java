/*
 * Shows a welcome toast built from the localized string kwai_opensdk_welcome_user, with the user
 * name filled in.
 */
package com.kwai.opensdk.view;

import android.content.Context;
import android.text.TextUtils;

import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.util.ResourceManager;

public class ViewHelper {

    /**
     * Welcomes the logged-in user by name. An empty name (not fetched) shows nothing.
     */
    public static void showUserName(String userName, Context context) {
        if (TextUtils.isEmpty(userName)) {
            return;
        }
        // The name fills the resource's format placeholder. Extra arguments beyond the
        // placeholders are ignored by String.format.
        ToastManager.showToast(context, String.format(ResourceManager.getString(context, "kwai_opensdk_welcome_user"), userName));
    }
}
