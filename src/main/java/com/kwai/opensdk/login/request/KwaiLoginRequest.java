/*
 * Starts the user-facing authorization step of a login, either in an external app reached through
 * a custom URI or in an in-app H5 view. startLoginRequest moves to the UI thread and has
 * launchAuthorization fill a Bundle for the chosen type. It then either starts the external
 * activity for a result or pushes an H5ActivityView on the view stack. When the external activity
 * cannot be started, launchErrorHandler sends an error result to the app's own handler activity
 * instead.
 */
package com.kwai.opensdk.login.request;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.request.app.AppLoginRequest;
import com.kwai.opensdk.login.request.h5.H5ActivityView;
import com.kwai.opensdk.login.request.h5.H5LoginRequest;
import com.kwai.opensdk.view.BaseActivityView;
import com.kwai.opensdk.view.ViewStackContainer;

public class KwaiLoginRequest {

    private String appId;
    private String state;
    private String transaction;
    /**
     * Null with the four-argument constructor, and launchErrorHandler then uses its default
     * command.
     */
    private String command;
    /**
     * Must be non-null: both constructors overwrite this default, and switch or equals on a null
     * value throws NullPointerException.
     */
    private KwaiLoginType loginType = KwaiLoginType.H5;

    public KwaiLoginRequest(String appId, String state, String transaction, KwaiLoginType loginType) {
        this.appId = appId;
        this.state = state;
        this.transaction = transaction;
        this.loginType = loginType;
    }

    public KwaiLoginRequest(String appId, String state, String transaction, KwaiLoginType loginType, String command) {
        this.appId = appId;
        this.state = state;
        this.transaction = transaction;
        this.loginType = loginType;
        this.command = command;
    }

    public void launchAuthorization(Activity activity, Bundle bundle) {
        // Only APP and H5 write anything, so other types leave the bundle empty. The activity is
        // used only for its package name, which the APP request carries.
        switch (loginType) {
            case APP:
                AppLoginRequest appLoginRequest = new AppLoginRequest(appId, state, transaction, command);
                appLoginRequest.setPackageName(activity.getPackageName());
                appLoginRequest.fillBundle(bundle);
                break;
            case H5:
                H5LoginRequest h5LoginRequest = new H5LoginRequest(appId, state, transaction, command);
                h5LoginRequest.fillBundle(bundle);
                break;
             default:break;

        }

    }


    /**
     * Returns true at once. The posted work does nothing when the activity is null or finishing,
     * or when the type is neither APP nor H5.
     */
    public boolean startLoginRequest(final Activity activity) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                //启动认证过程
                if (activity != null && !activity.isFinishing()) {

                    if (loginType.equals(KwaiLoginType.APP)) {

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("kwai://authorization"));

                        Bundle bundle = new Bundle();
                        launchAuthorization(activity, bundle);
                        intent.putExtras(bundle);

                        try {
                            if(activity.isFinishing()){
                                Log.e("GameKwaiLoginRequest", "Please don't finish activity");
                                return;
                            }
                            // Request code 0 marks the result the activity receives back; the
                            // fade-in animation is looked up by resource name at run time.
                            activity.startActivityForResult(intent, 0);
                            activity.overridePendingTransition(ResourceManager.findAnimByName(activity, "kwai_fade_in"), 0);
                        } catch (ActivityNotFoundException e) {
                            Log.e("GameKwaiLoginRequest", "Kwai activity not found");
                            launchErrorHandler(activity);

                        } catch (SecurityException e) {
                            Log.e("GameKwaiLoginRequest", "" + e.getMessage());
                            launchErrorHandler(activity);
                        }
                    } else if (loginType.equals(KwaiLoginType.H5)) {

                        Intent intent = new Intent();

                        Bundle bundle = new Bundle();
                        launchAuthorization(activity, bundle);
                        intent.putExtras(bundle);

                        // Unlike the APP path, this starts no external activity, so there is no
                        // launch failure to catch. The view is tagged with the login request code.
                        BaseActivityView h5ActivityView = new H5ActivityView(activity, intent);

                        h5ActivityView.setRequest(KwaiWebViewActivity.REQUEST_CODE_LOGIN);
                        ViewStackContainer viewStackContainer = ViewStackContainer.getCurrent();
                        // Reuses the current view stack, creating one on this activity if none
                        // exists.
                        if (viewStackContainer == null) {
                            viewStackContainer = ViewStackContainer.create(activity);
                        }
                        viewStackContainer.push(h5ActivityView);
                    }
                }
            }
        });

        return true;
    }

    /**
     * Reports a failed launch as error -1 to the app's handler activity, with the same extra keys
     * LoginResponse.writeToIntent produces. Nothing is sent when the activity is gone, and an
     * exception from starting the handler is only logged.
     */
    private void launchErrorHandler(Activity activity) {
        //api调用失败
        if (activity == null || activity.isFinishing()) {
            return;
        }
        try {
            Intent resultIntent = new Intent();
            String command = "kwai.login";
            // A null or empty command falls back to the default login command.
            if (!TextUtils.isEmpty(this.command)) {
                command = this.command;
            }
            resultIntent.setClassName(activity.getPackageName(), activity.getPackageName()
                    + ".kwai.KwaiHandlerActivity");
            resultIntent.putExtra("kwai_command", command);
            resultIntent.putExtra("kwai_response_error_code", -1);
            resultIntent.putExtra("kwai_response_error_msg", " start Kwai error");
            activity.startActivity(resultIntent);
        } catch (Exception e) {
            Log.e("GameKwaiLoginRequest", "" + e.getMessage());
        }
    }

}
