/*
 * Posts a device report at app start, on every foreground after the first, after phone-state
 * permission results, and a few seconds after a GID or OAID becomes available. The constructor's
 * two security callbacks share one main-thread Handler and one Runnable, so identifiers arriving
 * close together produce a single report 3 seconds after the last arrival. reportDevice marks
 * which identifiers were present when it ran, and later callbacks for a marked identifier are
 * ignored. The call is asynchronous, and its result is only logged.
 */
package com.kwai.opensdk.allin.internal.task;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.KsSecurityManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PermissionResultTask extends TaskDespatchManager.Task {
    private static final String TAG = "DeviceReportTask";

    /**
     * The first onForeground is skipped; app start already posts a report.
     */
    private boolean isFirstForeground = true;
    /**
     * Set by reportDevice when the identifier was non-empty at send time, not when the request
     * succeeded. The security callbacks read it to skip another delayed report.
     */
    private boolean uploadedWithGid = false;
    private boolean uploadedWithOaid = false;

    /**
     * Main-looper handler, so removeCallbacks and postDelayed coalesce reports whatever thread the
     * callbacks arrive on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public PermissionResultTask() {
        KsSecurityManager.registerAndRequestGid(new KsSecurityManager.OnSecurityCallBack() {
            @Override
            public void onSuccess(String gid) {

                if (uploadedWithGid) {
                    return;
                }
                handler.removeCallbacks(uploadRunnable);
                // Example: a GID at t=0 schedules a report for t=3s; an OAID at t=1s cancels it
                // and schedules t=4s, so only one report is sent.
                handler.postDelayed(uploadRunnable, 3 * 1000);
                Flog.v(TAG, "upload with gid");
            }

            @Override
            public void onError(int securityStatuCode, String securityStatuMessage) {

            }
        });

        KsSecurityManager.registerAndRequestOa(new KsSecurityManager.OnSecurityCallBack() {
            @Override
            public void onSuccess(String oaid) {
                if (uploadedWithOaid) {
                    return;
                }
                handler.removeCallbacks(uploadRunnable);
                handler.postDelayed(uploadRunnable, 3 * 1000);
                Flog.v(TAG, "upload with oaid");
            }

            @Override
            public void onError(int securityStatuCode, String securityStatuMessage) {
            }
        });
    }

    @Override
    public void onAppStartMainProcess() {
        super.onAppStartMainProcess();
        Flog.v(TAG, "upload with app start");
        // Posted rather than called directly, so the report runs on the main looper's next turn.
        handler.post(uploadRunnable);
    }

    @Override
    public void onForeground() {
        super.onForeground();
        if (isFirstForeground) {
            isFirstForeground = false;
        } else {
            Flog.v(TAG, "upload with onForeground");
            reportDevice();
        }
    }

    @Override
    public void onRequestPermissionsResult(Activity act, int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(act, requestCode, permissions, grantResults);
        // Reports after a phone-state grant, or whenever the phone-state permission was in the
        // request whatever the outcome, refreshing the stored IMEI first.
        if (requestCode == PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode() && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Flog.v(TAG, "upload with imei");
            DataUtil.updateImei();
            reportDevice();
        } else if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                    DataUtil.updateImei();
                    reportDevice();
                    break;
                }
            }
        }
    }

    private void reportDevice() {
        if (!TextUtils.isEmpty(DataUtil.getGlobalId())) {
            uploadedWithGid = true;
        }
        if (!TextUtils.isEmpty(DataUtil.getOaId())) {
            uploadedWithOaid = true;
        }
        MediaType JSON = MediaType.parse("application/json");
        JSONObject jsonObject = new JSONObject();
        // The body is always an empty JSON object.
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());
        String url = Constant.getDeviceReport()+"?app_id=" + DataUtil.getAppId();
        Request.Builder request = OkHttpManager.getDefaultRequestBuild()
                .post(body)
                .url(url);
        // Enqueued asynchronously. Failures are only logged, and the gid and oaid flags set above
        // are not reset.
        OkHttpManager.getOkHttpClient(null).newCall(request.build()).enqueue(new OkHttpManager.OkHttpCallBack(TAG, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Flog.e(TAG, " report fail" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Flog.d(TAG, "report success");
                } else {
                    Flog.e(TAG, " report fail" + response.code());
                }
            }
        }));
    }

    /**
     * Assigned by its field initializer before the constructor body runs, so the callbacks
     * registered there can safely reference it.
     */
    private Runnable uploadRunnable = new Runnable() {
        @Override
        public void run() {
            reportDevice();
        }
    };
}
