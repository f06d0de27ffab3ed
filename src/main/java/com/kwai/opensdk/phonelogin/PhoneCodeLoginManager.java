/*
 * Runs login by SMS code. sendSmsCode requests a code on a worker thread and, on success, records
 * the send time for that phone. isInSendCooldown and showSmsCodeInput use that time to work out
 * the remaining wait. showSmsCodeInput binds the listener, pushes a code-entry view and, on
 * submission, logs in with the code off the main thread, passing accepted replies to
 * handleLoginResponse. A submitting flag keeps only one login request in flight, and the cancelled
 * flag set by release stops send results from being delivered.
 */
package com.kwai.opensdk.phonelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.phonelogin.callback.ResultCallback;
import com.kwai.opensdk.phonelogin.callback.SendCodeCallback;
import com.kwai.opensdk.gametoken.GameTokenManager;
import com.kwai.opensdk.view.PhoneSmsInputView;
import com.kwai.opensdk.view.ViewStackContainer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PhoneCodeLoginManager extends BasePhoneLoginManager {
    private static final String TAG = "PhoneCodeLoginManager";
    /**
     * Keyed by the phone string exactly as passed in. Entries are only written inside a posted
     * runnable on the main thread, and only after a successful send.
     */
    private Map<String, Long> lastSendTimes = new HashMap<String, Long>();
    /**
     * Set when a submission starts and cleared at the end of the worker on every path, including
     * empty replies and parse failures.
     */
    private boolean submitting;
    /**
     * Never reset once set, so a released instance still sends requests but drops their results.
     */
    private boolean cancelled;

    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);
    }

    @Override
    public void release() {
        super.release();
        cancelled = true;
    }

    public void sendSmsCode(final String phone, final SendCodeCallback callback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final String rsp = GameTokenManager
                        .requestMobileCode(activity, "+86", phone);

                // Checked after the network call, so the request still goes out; only the callback
                // is skipped.
                if (cancelled) {
                    return;
                }

                if (callback != null) {
                    // An empty or null reply is reported as -10002, and no send time is recorded.
                    if (TextUtils.isEmpty(rsp)) {
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSendFailure(-10002, "");
                            }
                        });
                        return;
                    }
                    try {
                        final JSONObject response = new JSONObject(rsp);
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                if (response.optInt("result") == 1) {
                                    // Only a successful send starts a cooldown, so a failed
                                    // attempt can be retried at once.
                                    lastSendTimes.put(phone, System.currentTimeMillis());
                                    callback.onSendSuccess();
                                } else {
                                    callback.onSendFailure(response.optInt("result"),
                                            response.optString("error_msg"));
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        postToMain(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSendFailure(0, "" + e.getMessage());
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The comparison is inclusive, so exactly SMS_CODE_SEND_INTERVAL seconds after a send still
     * counts as cooldown. A phone never sent to is never in cooldown.
     */
    public boolean isInSendCooldown(String phone) {
        if (lastSendTimes.get(phone) == null) {
            return false;
        } else {
            return System.currentTimeMillis() - lastSendTimes.get(phone) <= PhoneSmsInputView.SMS_CODE_SEND_INTERVAL * 1000;
        }
    }


    public void showSmsCodeInput(final int requestCode, final String phone, final LoginListener listener) {
        super.bindListener(requestCode, listener);
        this.requestCode = requestCode;
        if (listener != null) {
            listener.onStart();
        }
        Intent intent = new Intent();
        Long lastSend = lastSendTimes.get(phone);
        // The view gets the remaining wait in whole seconds. With no earlier send it gets the full
        // interval. A send 12.7 s ago gives interval minus 12, because the division truncates.
        // Once more than the interval has passed, the value goes negative.
        if (lastSend == null) {
            intent.putExtra("extra_last_time", PhoneSmsInputView.SMS_CODE_SEND_INTERVAL);
        } else {
            intent.putExtra("extra_last_time",
                    PhoneSmsInputView.SMS_CODE_SEND_INTERVAL - (int) ((System.currentTimeMillis() - lastSend) / 1000));
        }
        intent.putExtra("extra_phone_num", phone);
        PhoneSmsInputView view = new PhoneSmsInputView(activity, intent,
                new PhoneSmsInputView.UserInputSmsCodeListener() {
            @Override
            public void onUserCancel() {
                // Cancelling ends the flow with onFinish and does not touch the loading dialog.
                if (listener != null) {
                    listener.onFinish();
                }
            }

            @Override
            public void onInputEnd(final String phone, final String smsCode, final ResultCallback callback) {
                // Further submissions are dropped while one is in flight; the view's callback for
                // them is never called.
                if (submitting) {
                    return;
                }
                submitting = true;
                showLoading();
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        String login = GameTokenManager
                                .loginByMobileCode(activity, "+86", phone, smsCode);
                        // The dismissal is queued before anything handleLoginResponse posts, so
                        // the dialog is gone before the next page appears.
                        hideLoading();
                        if (TextUtils.isEmpty(login)) {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        } else {
                            try {
                                int result = new JSONObject(login).optInt("result");
                                // Only 1 and the multi-account code go on to handleLoginResponse.
                                // Any other result, including a missing one read as 0, reports
                                // failure to the view. onSuccess runs on this worker thread,
                                // possibly before the posted page is shown.
                                if (result != 1 && result != 100110031) {
                                    if (callback != null) {
                                        callback.onFailure();
                                    }
                                } else {
                                    handleLoginResponse(requestCode, login);
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "" + e.getMessage());
                                if (callback != null) {
                                    callback.onFailure();
                                }
                            }
                        }
                        submitting = false;
                    }
                });
            }

            @Override
            public void onVerifySuccess() {
            }

            @Override
            public void onResendCode(String phone, SendCodeCallback callback) {
                // Resends go through sendSmsCode, so a successful resend also refreshes this
                // phone's cooldown.
                sendSmsCode(phone, callback);
            }
        });
        ViewStackContainer viewStackContainer = ViewStackContainer.getCurrent();
        if (viewStackContainer == null) {
            viewStackContainer = ViewStackContainer.create(this.activity);
        }
        viewStackContainer.push(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
