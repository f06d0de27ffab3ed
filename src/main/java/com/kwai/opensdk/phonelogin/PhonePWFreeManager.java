/*
 * Runs password-free phone login through the device's mobile operator. setActivity creates a
 * client only when the detected operator is listed in global config and has parameters there, and
 * isPWFreeAvailable reports whether one exists. requestPhoneInfo asks the client for phone info on
 * a worker thread, first getting READ_PHONE_STATE through PermissionActivity when it is missing.
 * bindListener starts the login: it shows the loading dialog, gets an operator token, exchanges it
 * for a login reply off the main thread, hands that to handleLoginResponse and reports the outcome
 * as an event. bindListener requires isPWFreeAvailable() to be true.
 */
package com.kwai.opensdk.phonelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.kwai.opensdk.common.EventReporter;
import com.kwai.opensdk.common.data.PWFreeParam;
import com.kwai.opensdk.common.data.PWFreeType;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.common.util.PermissionUtils;
import com.kwai.opensdk.common.util.SystemUtil;
import com.kwai.opensdk.phonelogin.pwfree.CMCCPWFree;
import com.kwai.opensdk.phonelogin.pwfree.CUCCPWFree;
import com.kwai.opensdk.phonelogin.pwfree.PermissionActivity;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeCallback;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeClient;
import com.kwai.opensdk.phonelogin.pwfree.auth.PwFreeTokenCallback;
import com.kwai.opensdk.gametoken.GameTokenManager;

import java.util.HashMap;
import java.util.Map;

public class PhonePWFreeManager extends BasePhoneLoginManager {
    private static final String TAG = "PhonePWFreeManager";
    /**
     * Null until setActivity finds a supported operator. setActivity never clears it, so a later
     * call that finds no match leaves an earlier client in place.
     */
    private PwFreeClient pwFree;


    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);

        // A null operator means no detection result, so no client is made.
        PWFreeType type = SystemUtil.getChineseOperator(activity);

        if (type == null) {
            Log.d(TAG, " getChineseOperator is null");
            return;
        } else {
            Log.d(TAG, " getChineseOperator is " + type);
        }

        PWFreeType[] arr = GlobalConfig.getPWFreeTypes();
        Map<PWFreeType, PWFreeParam> map = GlobalConfig.getPWFreeParams();
        // Without both the type list and the parameter map from global config, no client can be
        // made.
        if (arr == null || map == null) {
            return;
        }
        // Stops at the first listed type equal to the detected one, whether or not the map has
        // parameters for it.
        for (PWFreeType t : arr) {
            if (t.equals(type)) {
                if (map.containsKey(t)) {
                    Log.d(TAG, " paramMap container " + t);
                    // Only CMCC and CUCC produce a client; any other type leaves pwFree as it was.
                    switch (t) {
                        case CMCC:
                            pwFree = new CMCCPWFree();
                            break;
                        case CUCC:
                            pwFree = new CUCCPWFree();
                            break;
                        default:
                            break;
                    }
                    if (pwFree != null) {
                        // The client is initialised with the parameters configured for its own
                        // operator.
                        pwFree.init(activity, map.get(t));
                    }
                }
                break;
            }
        }
    }


    public boolean isPWFreeAvailable() {
        return pwFree != null;
    }


    public void requestPhoneInfo(final PwFreeCallback callback) {
        if (!isPWFreeAvailable()) {
            if (callback != null) {
                // No client means no request at all: -10015 with a null type.
                callback.onError(null, -10015, "");
            }
            return;
        }
        // The info request runs on a worker thread both when the permission is already held and
        // after it is granted.
        if (PermissionUtils.hasPermission(activity, "android.permission.READ_PHONE_STATE")) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    pwFree.getPhoneInfo(callback);
                }
            });
        } else {
            PermissionActivity.start(activity, new PermissionActivity.PermissionCallback() {
                @Override
                public void onGranted() {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            pwFree.getPhoneInfo(callback);
                        }
                    });
                }

                @Override
                public void onDenied() {
                    if (callback != null) {
                        // Denial is reported as -10016, and no info request is made.
                        callback.onError(null, -10016,
                                "please set read phone state permission");
                    }
                }
            });
        }
    }


    @Override
    public void bindListener(final int requestCode, final LoginListener listener) {
        super.bindListener(requestCode, listener);
        // The dialog stays up until an error path below or a later hideLoading, such as the one in
        // onActivityResult, removes it.
        showLoading();
        pwFree.getToken(new PwFreeTokenCallback() {

            @Override
            public void onSuccess(final PWFreeType type, final String token) {

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // The operator token is exchanged using the passport app id from the
                        // client's own parameters and the operator type the token came from.
                        String response = GameTokenManager
                                .phoneQuickLogin(activity, token, pwFree.getParam().getPassportAPPID(),
                                        type);
                        // An empty reply hides the dialog, logs -10002 and reports an event with
                        // that code. The event's message reads as a request timeout.
                        if (TextUtils.isEmpty(response)) {
                            hideLoading();
                            showErrorTip(-10002, "");

                            // The operator value is added only when the callback supplied a type;
                            // result and errorMsg are always present.
                            HashMap<String, String> params = new HashMap<String, String>() {{
                                if (type != null) {
                                    put("operator", "" + type.getValue());
                                }
                                put("result", "-10002");
                                put("errorMsg", "http request time out");
                            }};
                            EventReporter.report("allin_sdk_mobile_quick_login_final_result", params);
                            return;
                        } else {
                            // The event below records result 1 for any non-empty reply. The
                            // reply's own result is read later by handleLoginResponse on the main
                            // thread.
                            handleLoginResponse(requestCode, response);

                            HashMap<String, String> params = new HashMap<String, String>() {{
                                if (type != null) {
                                    put("operator", "" + type.getValue());
                                }
                                put("result", "1");
                            }};
                            EventReporter.report("allin_sdk_mobile_quick_login_final_result", params);
                        }
                    }
                });
            }

            @Override
            public void onError(final PWFreeType type, final int errorCode, final String errorMsg) {
                // The token failure ends here: the dialog is hidden and the operator's code and
                // message are logged and reported.
                hideLoading();
                showErrorTip(errorCode, errorMsg);

                HashMap<String, String> params = new HashMap<String, String>() {{
                    if (type != null) {
                        put("operator", "" + type.getValue());
                    }
                    put("result", "" + errorCode);
                    put("errorMsg", errorMsg);
                }};
                EventReporter.report("allin_sdk_mobile_quick_login_final_result", params);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void release() {
        // The client is released before the base release clears the handler, dialog and listener.
        if (isPWFreeAvailable()) {
            pwFree.release();
        }
        super.release();
    }
}
