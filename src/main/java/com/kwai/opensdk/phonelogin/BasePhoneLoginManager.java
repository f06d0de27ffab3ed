/*
 * Shared main-thread plumbing for phone-number login flows. Subclasses run network calls on worker
 * threads, and UI work and listener calls go back through postToMain onto a main-looper Handler.
 * handleLoginResponse parses a server reply and takes one of three paths: it pushes an
 * authorization web page with a cookie built from the reply, pushes an account picker when several
 * accounts match, or logs the error. bindListener must come first so the listener and request code
 * are set. onActivityResult with the matching code hides the loading dialog and ends the flow with
 * onFinish, and release stops all later posted work.
 */
package com.kwai.opensdk.phonelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.AuthConstants;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.WebUrlBuilder;
import com.kwai.opensdk.common.dialog.LoadingDialog;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.login.web.auth.AuthorizationPageView;
import com.kwai.opensdk.gametoken.GameTokenManager;
import com.kwai.opensdk.view.BaseActivityView;
import com.kwai.opensdk.view.MultiUserSelectView;
import com.kwai.opensdk.view.ViewStackContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BasePhoneLoginManager {
    private static final String TAG = "BasePhoneLoginManager";
    protected Activity activity;
    /**
     * Matched in onActivityResult so that only the result of the page this manager opened ends the
     * flow.
     */
    protected int requestCode;
    /**
     * Tied to the main looper, so runnables posted from any thread run on the UI thread. Setting
     * it to null in release is how postToMain knows to drop work.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set and cleared inside runnables that run on the main thread. release also dismisses and
     * clears it.
     */
    private LoadingDialog loadingDialog;
    /**
     * May be null at any time; every use in this class checks it first.
     */
    private LoginListener listener;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * After this, postToMain ignores all work and the work already posted is dropped, so no later
     * callback reaches the listener or the activity. A dialog on screen is dismissed at once.
     */
    public void release() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        activity = null;
        if (handler != null) {
            // Passing null drops every pending runnable on this handler. Queued dialog, page and
            // listener work from requests still in flight then never runs.
            handler.removeCallbacksAndMessages(null);
        }
        // With the field null, every later postToMain call returns without posting.
        handler = null;
        loadingDialog = null;
        listener = null;
    }

    /**
     * Replaces any earlier listener and code. openAuthorizationPage and showMultiUserSelect call
     * onStart on whatever is bound here.
     */
    public void bindListener(int requestCode, LoginListener listener) {
        this.listener = listener;
        this.requestCode = requestCode;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, so an unrelated activity result cannot end
        // this flow.
        if (requestCode == this.requestCode) {
            // This only posts the dismissal, so onFinish below may run before the dialog is
            // actually gone.
            hideLoading();
            if (listener != null) {
                listener.onFinish();
            }
        }
    }

    protected void postToMain(Runnable runnable) {
        // Read once, as release() may clear the field on the main thread meanwhile.
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        handler.post(runnable);
    }

    /**
     * LoadingDialog.show needs activity, so this must not run after release. release also turns
     * the post into a no-op.
     */
    protected void showLoading() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                loadingDialog = LoadingDialog.show(activity, false);
            }
        });
    }

    protected void hideLoading() {
        postToMain(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no dialog is showing, so repeated hideLoading calls are
                // harmless.
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        });
    }

    /**
     * Only logs the code and message at error level on the main thread; nothing is shown to the
     * user.
     */
    protected void showErrorTip(final int errorCode, final String errorMsg) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, " showErrorTip " + errorCode + "  " + errorMsg);
            }
        });
    }

    /**
     * Parsing happens inside the posted runnable, so callers may pass the raw reply from a worker
     * thread. When result is 1, the loading dialog is left up here; a later hideLoading, such as
     * the one in onActivityResult, removes it.
     */
    protected void handleLoginResponse(final int requestCode, final String rsp) {
        postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject response = new JSONObject(rsp);
                    // optInt gives 0 when "result" is missing or not numeric. Such a reply falls
                    // to the last branch and is logged with code 0.
                    if (response.optInt("result") == 1) {
                        openAuthorizationPage(requestCode, response);
                    } else if (response.optInt("result") == 100110031) {
                        // several accounts are bound to this phone, let the user pick one
                        hideLoading();
                        showMultiUserSelect(requestCode, response);
                    } else {
                        hideLoading();
                        showErrorTip(response.optInt("result"), response.optString("error_msg"));
                    }
                } catch (Exception e) {
                    // Reached when rsp is not a JSON object, for example an HTML error page. The
                    // dialog is hidden and code 0 is logged with the exception message.
                    e.printStackTrace();
                    hideLoading();
                    showErrorTip(
                            0,
                            "" + e.getMessage());
                }
            }
        });
    }

    /**
     * Builds an account picker from "userInfos". A missing or non-array value throws, is logged,
     * no view is pushed, and the flow ends with onFinish.
     */
    protected void showMultiUserSelect(final int requestCode, JSONObject response) {
        // onStart comes before parsing, so the catch below can pair it with onFinish when the
        // picker cannot be built.
        if (listener != null) {
            listener.onStart();
        }
        List<MultiUserSelectView.MultiUserInfo> data = new ArrayList<MultiUserSelectView.MultiUserInfo>();
        try {
            final String countryCode = response.optString("countryCode");
            final String multiUserToken = response.optString("multiUserToken");
            final String phone = response.optString("phone");
            JSONArray userInfos = response.getJSONArray("userInfos");
            for (int i = 0; i < userInfos.length(); i++) {
                // A non-object entry makes getJSONObject throw, which sends the whole picker to
                // the catch instead of skipping the entry.
                JSONObject userInfo = userInfos.getJSONObject(i);
                if (userInfo != null) {
                    // Missing name, headUrl or userId fields become empty strings through
                    // optString.
                    data.add(new MultiUserSelectView.MultiUserInfo(userInfo.optString("name"),
                            userInfo.optString("headUrl"), userInfo.optString("userId")));
                }
            }
            MultiUserSelectView multiUserSelectView = new MultiUserSelectView(activity,
                    new MultiUserSelectView.UserSelectListener() {
                        @Override
                        public void onSelected(final MultiUserSelectView.MultiUserInfo info) {
                            // A chosen account logs in again for that userId with the shared
                            // multiUserToken. A null choice is treated as leaving the picker.
                            if (info != null) {
                                showLoading();
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        String loginByTarget = GameTokenManager
                                                .loginByTargetUser(activity, countryCode, phone, multiUserToken,
                                                        info.userId);
                                        // The dismissal is queued ahead of the runnables posted
                                        // below, so the dialog is gone before the authorization
                                        // page is pushed or onFinish runs.
                                        hideLoading();
                                        // An empty or null reply ends the flow: -10002 is logged
                                        // and onFinish is posted.
                                        if (TextUtils.isEmpty(loginByTarget)) {
                                            showErrorTip(-10002, "");
                                            postToMain(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (listener != null) {
                                                        listener.onFinish();
                                                    }
                                                }
                                            });
                                        } else {
                                            try {
                                                // Parsed on the worker thread; only the page push
                                                // goes to the main thread, and the reply feeds the
                                                // cookie built in openAuthorizationPage.
                                                final JSONObject res = new JSONObject(loginByTarget);
                                                postToMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        openAuthorizationPage(requestCode, res);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                Log.e(TAG, "" + e.getMessage());
                                                showErrorTip(0, "" + e.getMessage());
                                                postToMain(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (listener != null) {
                                                            listener.onFinish();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                });
                            } else {
                                if (listener != null) {
                                    postToMain(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The field is read again when the runnable runs,
                                            // because bindListener may have replaced it by then.
                                            if (listener != null) {
                                                listener.onFinish();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }, data);
            // Reuses the current view stack if there is one, otherwise creates one on this
            // activity; the same pattern is used for the authorization page.
            ViewStackContainer viewStackContainer = ViewStackContainer.getCurrent();
            if (viewStackContainer == null) {
                viewStackContainer = ViewStackContainer.create(this.activity);
            }
            viewStackContainer.push(multiUserSelectView);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage());
            showErrorTip(0, "" + e.getMessage());
            if (listener != null) {
                listener.onFinish();
            }
        }
    }

    /**
     * Both callers in this class run it on the main thread. The request code travels both as an
     * extra and through setRequest, so the page can report back under it.
     */
    protected void openAuthorizationPage(int requestCode, JSONObject response) {
        if (listener != null) {
            listener.onStart();
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("extra_url",
                WebUrlBuilder
                        .buildAuthUrl(KwaiAPIFactory.getAppId(), AuthConstants.REQUEST_TYPE, AuthConstants.STATE, AuthConstants.getScope(),
                                KwaiAPIFactory.getContext()));
        bundle.putInt("extra_request_code", requestCode);
        String cookie = buildCookie(response);
        bundle.putString("extra_cookie", cookie);
        bundle.putBoolean("extra_is_authorization_h5_page", true);
        intent.putExtras(bundle);
        BaseActivityView view = new AuthorizationPageView(activity, intent);
        view.setRequest(requestCode);
        ViewStackContainer viewStackContainer = ViewStackContainer.getCurrent();
        if (viewStackContainer == null) {
            viewStackContainer = ViewStackContainer.create(this.activity);
        }
        viewStackContainer.push(view);
    }

    /**
     * Joins three name=value pairs with ";" and no spaces, with no encoding. For example, a reply
     * with userId "42" and no oauth_st field gives an empty oauth_st value, then "userId=42", then
     * "did=" followed by this device's id.
     */
    private String buildCookie(JSONObject response) {
        String oauth_st = response.optString("kuaishou.oauth_st");
        String userId = response.optString("userId");
        String oauthStCookie = "kuaishou.oauth_st=" + oauth_st;
        String userIdCookie = "userId=" + userId;
        String didCookie = "did=" + GlobalConfig.getDeviceId(activity);
        return oauthStCookie + ";" + userIdCookie + ";" + didCookie;
    }
}
