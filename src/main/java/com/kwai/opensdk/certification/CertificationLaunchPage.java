/*
 * Builds the real-name form from the launching intent's app id, game id and game token, which are
 * kept for the verification call. Submitting trims both inputs and, when both are present, runs
 * the server check on a background thread. The answer is parsed there, and every UI step (toast,
 * callbacks, release) is posted back through runOnUi. notifyResult is the single exit: it reports
 * the outcome to all registered callbacks and then releases the certification pages.
 */
package com.kwai.opensdk.certification;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.kwai.opensdk.common.ToastManager;
import com.kwai.opensdk.common.util.ResourceManager;

import org.json.JSONObject;

/**
 * Real-name form: the user enters a name and an ID number, which are verified with
 * CertificationManager.verifyCertificate. Success, or closing the form, is reported to every
 * callback in CertificationApi and closes all certification overlays. A refused or failed check
 * is shown as a toast and the form stays open.
 */
public class CertificationLaunchPage extends CertificationPage {
    /**
     * Read from intent extras, so each is null when its extra is absent; all three go unchanged to
     * the verification call.
     */
    private final String appId;
    private final String gameId;
    private final String gameToken;

    public CertificationLaunchPage(Activity activity, Intent data) {
        super(activity, data);
        appId = data.getStringExtra("extra_appid");
        gameId = data.getStringExtra("extra_game_id");
        gameToken = data.getStringExtra("extra_game_token");
    }

    @Override
    public View createView() {
        final Activity activity = getActivity();
        // The layout and view ids are looked up by resource name through ResourceManager, not
        // through generated R constants.
        View rootView = LayoutInflater.from(activity).inflate(ResourceManager.findLayoutByName(activity, "view_kwai_certification"), null);
        final EditText nameInput = rootView.findViewById(ResourceManager.findIdByName(activity, "real_name_edt"));
        final EditText idInput = rootView.findViewById(ResourceManager.findIdByName(activity, "id_number_edt"));
        rootView.findViewById(ResourceManager.findIdByName(activity, "submit_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String realName = nameInput.getText().toString().trim();
                String id = idInput.getText().toString().trim();
                // Whitespace-only input counts as empty after trimming; the form stays open with a
                // toast and no request is sent.
                if (TextUtils.isEmpty(realName) || TextUtils.isEmpty(id)) {
                    ToastManager.showToast(activity, ResourceManager.getString(activity, "kwai_certification_error_no_param"));
                    return;
                }
                verify(realName, id);
            }
        });
        rootView.findViewById(ResourceManager.findIdByName(activity, "close_btn")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is reported to every callback as a failure with code -101, and the pages
                // are released just as they are on success.
                notifyResult(false, -101, "certification cancel by user");
            }
        });
        return rootView;
    }

    private void verify(final String realName, final String id) {
        final Activity activity = getActivity();
        // The server call blocks, so it runs off the main thread; any toast below is posted back
        // to the UI thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String response = CertificationManager.verifyCertificate(activity, appId, gameId, gameToken, realName, id);
                // This no-network text is kept when the response is null or empty.
                String message = ResourceManager.getString(activity, "kwai_certification_error_no_network");
                if (!TextUtils.isEmpty(response)) {
                    try {
                        JSONObject json = new JSONObject(response);
                        // Only result 1 counts as success; the callbacks run, the pages close, and
                        // no toast is shown.
                        if (json.optInt("result") == 1) {
                            notifyResult(true, 1, "");
                            return;
                        }
                        // A refused check shows the server's error_msg; optString gives "" when
                        // the key is missing, and that empty tip is skipped below.
                        message = json.optString("error_msg");
                    } catch (Exception e) {
                        // A response that is not valid JSON shows the timeout text instead.
                        message = ResourceManager.getString(activity, "kwai_certification_error_timeout");
                    }
                }
                final String tip = message;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the toast when the server sent no error_msg.
                        if (!TextUtils.isEmpty(tip)) {
                            ToastManager.showToast(activity, tip);
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on the UI thread, so callbacks may touch views. Every callback from
     * CertificationApi.getCallbacks() gets the same outcome, and releaseAll runs once afterwards.
     */
    private void notifyResult(final boolean success, final int code, final String message) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                for (CertificationCallback callback : CertificationApi.getCallbacks()) {
                    if (success) {
                        callback.onCertificationSuccess();
                    } else {
                        callback.onCertificationFailure(code, message);
                    }
                }
                releaseAll();
            }
        });
    }
}
