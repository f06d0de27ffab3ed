/*
 * Uploads hashed device identifiers (IMEI and OAID) to the activation endpoint, retrying on
 * lifecycle events until DataUtil records success. uploadIdentifier needs the remote
 * identifier-collection switch on and no recorded IMEI upload, and it may prompt for the
 * phone-state permission only from init and config sync. uploadOaid asks KsSecurityManager for the
 * OAID and posts it on a background thread. Both paths end in postActiveRequest, which sends MD5
 * digests and reports the outcome to SDKReport; permission results also report a phone-state
 * denial.
 */
package com.kwai.opensdk.allin.internal.task;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.log.SDKReport;
import com.kwai.opensdk.allin.internal.manager.ConfigManager;
import com.kwai.opensdk.allin.internal.manager.KsSecurityManager;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.MD5Utils;
import com.kwai.opensdk.allin.internal.utils.NetworkUtil;
import com.kwai.opensdk.allin.internal.utils.PermissionUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LogoutTask extends TaskDespatchManager.Task {
    private static final String TAG = "IdentifierCollectionTas";

    /**
     * Static, so it is shared by all instances. It keeps config-sync events that arrive before
     * init from triggering uploads and the permission prompt.
     */
    private static boolean initialized = false;


    @Override
    public void onInitSuccess() {
        // Init passes true, which allows a permission request when the IMEI cannot be read.
        initialized = true;
        uploadIdentifier(true);
        uploadOaid();
    }


    @Override
    public void onConfigSync() {
        // A config sync may switch identifier collection on, so the upload is retried here, but
        // only after init.
        if (initialized) {
            uploadIdentifier(true);
            uploadOaid();
        }
    }

    @Override
    public void onLoginSuccess() {
        // Login refreshes the stored IMEI but retries only the OAID upload.
        DataUtil.updateImei();
        uploadOaid();
    }

    @Override
    public void onForeground() {
        // Foreground and network events pass false, so they never prompt for permission.
        uploadIdentifier(false);
        uploadOaid();
    }


    @Override
    public void onNetworkConnectMaiProcess() {
        uploadIdentifier(false);
        uploadOaid();
    }


    @Override
    public void onRequestPermissionsResult(Activity act, final int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(act, requestCode, permissions, grantResults);
        Flog.d(TAG, "onRequestPermissionsResult:" + requestCode);

        // needReport ends false when the upload was skipped or failed, and then one more attempt
        // is queued on a background thread. It stays true for results unrelated to the phone-state
        // permission, so no retry is queued for them.
        boolean needReport = true;
        if (requestCode == PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode() && grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            needReport = uploadIdentifier(false);
        } else if (permissions != null && permissions.length > 0) {
            for (String permission : permissions) {
                if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                    needReport = uploadIdentifier(false);
                    break;
                }
            }
        }

        if (!needReport) {
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    uploadIdentifier(false);
                }
            });
        }


        // for report read phone deny
        boolean isDenied = grantResults == null || grantResults.length <= 0
                || grantResults[0] == PackageManager.PERMISSION_DENIED;
        // A denial counts only when the first result is denied or missing and the request involved
        // the phone-state permission, by request code or by name. For example, another request
        // code with permissions [READ_PHONE_STATE] and grants [DENIED] reports result 102.
        if (isDenied) {
            isDenied = requestCode == PermissionUtil.PermissionType.READ_PHONE_STATE.getRequestCode();
            if (!isDenied && permissions != null && permissions.length > 0) {
                for (String permission : permissions) {
                    if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
                        isDenied = true;
                        break;
                    }
                }
            }
        }
        if (isDenied) {
            reportPermissionDenied();
        }
    }


    /**
     * True only when collection is enabled remotely and no IMEI upload has been recorded yet.
     */
    private static boolean needsIdentifierUpload() {
        return ConfigManager.needIdentifierCollection() && !DataUtil.hasUploadIMEI();
    }


    /**
     * synchronized serializes callers on this instance, so a second caller checks the upload flag
     * only after the first has finished. Returns true only when this call posted successfully.
     */
    private synchronized boolean uploadIdentifier(boolean requestPermission) {
        Flog.v(TAG, "call upload");
        if (!needsIdentifierUpload()) {
            Flog.v(TAG, "call no need:isUpload" + DataUtil.hasUploadIMEI() + " config:" + !ConfigManager.needIdentifierCollection());
            return false;
        }
        String imei = null;
        if (requestPermission) {
            // allow take
            imei = NetworkUtil.getIMEIIfNotThenRequest();
        } else {
            imei = NetworkUtil.getIMEIWithoutRequestPermission();
        }
        if (TextUtils.isEmpty(imei)) {
            Flog.v(TAG, "upload fail without imei");
            return false;
        }
        DataUtil.updateImei();
        // The currently stored OAID goes along in the same request and may be empty.
        boolean success = postActiveRequest(imei, DataUtil.getOaId());
        if (success) {
            DataUtil.markUploadIMEISuccess();
            return true;
        }
        return false;
    }


    /**
     * The early flag check avoids registering another callback once the OAID upload has succeeded.
     * The callback checks again because it may fire later, after another path has recorded
     * success.
     */
    private synchronized void uploadOaid() {
        Flog.v(TAG, " call uploadOAID");
        if (DataUtil.hasUploadOAID()) {
            Flog.v(TAG, " cancel uploadOaid :" + DataUtil.hasUploadOAID());
            return;
        }
        KsSecurityManager.registerAndRequestOa(new KsSecurityManager.OnSecurityCallBack() {
            @Override
            public void onSuccess(final String oaid) {
                if (DataUtil.hasUploadOAID()) {
                    Flog.v(TAG, " cancel uploadOaid :" + DataUtil.hasUploadOAID());
                    return;
                }

                if (TextUtils.isEmpty(oaid)) {
                    Flog.v(TAG, " cancel uploadOaid oaid is null");
                    return;
                }
                // Posting is moved to a background thread. The IMEI is read without prompting and
                // may be empty.
                ThreadUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        Flog.v(TAG, "upload with oaid:" + oaid);
                        String imei = NetworkUtil.getIMEIWithoutRequestPermission();
                        boolean success = postActiveRequest(imei, oaid);
                        if (success) {
                            DataUtil.markUploadOAIDSuccess();
                        }
                    }
                });
            }

            @Override
            public void onError(int securityStatuCode, String securityStatuMessage) {
                Flog.e(TAG, "upload oaid fail" + securityStatuCode + " " + securityStatuMessage);
                reportOaidFailure();
            }
        });
    }

    /**
     * Result codes sent under "allin_sdk_deviceid": 1 for success, the HTTP status for a non-2xx
     * response, 101 for no response, 102 for a phone-state denial and 103 for an OAID lookup
     * error.
     */
    private void reportPermissionDenied() {
        Map<String, String> params = new HashMap<>();
        params.put("result", "102"); // 用户拒绝权限
        params.put("http_deviceid", DataUtil.getDeviceId());
        params.put("http_oaid", DataUtil.getOaId());
        params.put("system_deviceid", NetworkUtil.getIMEIWithoutRequestPermission());
        SDKReport.report("allin_sdk_deviceid", params);
    }

    private void reportUploadFailure(Response response) {

        Map<String, String> params = new HashMap<>();
        if (response == null) {
            params.put("result", "101");
        } else {
            params.put("result", String.valueOf(response.code()));
        }
        params.put("http_deviceid", DataUtil.getDeviceId());
        params.put("http_oaid", DataUtil.getOaId());
        params.put("system_deviceid", NetworkUtil.getIMEIWithoutRequestPermission());
        params.put("error_msg", response == null || response.message() == null ? "" : response.message());
        SDKReport.report("allin_sdk_deviceid", params);
    }

    private void reportUploadSuccess() {
        Map<String, String> params = new HashMap<>();
        params.put("result", "1");
        params.put("http_oaid", DataUtil.getOaId());
        params.put("http_deviceid", DataUtil.getDeviceId());
        params.put("system_deviceid", NetworkUtil.getIMEIWithoutRequestPermission());
        SDKReport.report("allin_sdk_deviceid", params);
    }


    private void reportOaidFailure() {
        Map<String, String> params = new HashMap<>();
        params.put("result", "103");// oaid 失败
        params.put("http_deviceid", DataUtil.getDeviceId());
        params.put("http_oaid", DataUtil.getOaId());
        params.put("system_deviceid", NetworkUtil.getIMEIWithoutRequestPermission());
        SDKReport.report("allin_sdk_deviceid", params);
    }

    /**
     * Sends both identifiers as MD5 digests. If hashing throws, the body is posted with whichever
     * fields were set before the failure. Returns true only for a 2xx response; a non-2xx response
     * reports its HTTP code, and an I/O error reports 101.
     */
    private boolean postActiveRequest(String imei, String oaid) {
        String url = Constant.getActiveUrl() + "?app_id=" + GlobalData.getPropertieByKey("kwai_app_id", "");

        MediaType JSON = MediaType.parse("application/json");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("imei", MD5Utils.getMd5Digest(imei));
            jsonObject.put("oaid", MD5Utils.getMd5Digest(oaid));
        } catch (Exception e) {
            Flog.e(TAG, "" + e.getMessage());
        }
        RequestBody body = RequestBody.create(JSON, jsonObject.toString());

        Request.Builder request = OkHttpManager.getDefaultRequestBuild();
        request.post(body).url(url);
        boolean success = false;
        try {
            Response response = OkHttpManager.getOkHttpClient(null).newCall(request.build()).execute();
            if (response == null || !response.isSuccessful()) {
                reportUploadFailure(response);
            } else {
                Flog.v(TAG, "upload success");
                reportUploadSuccess();
                success = true;
            }
            // The response is closed on both the success and the failure branch.
            if (response != null) {
                response.close();
            }
        } catch (IOException e) {
            Flog.v(TAG, "upload fail with net error");
            Flog.e(TAG, e.getMessage());
            Flog.logException(e);
            reportUploadFailure(null);
        }
        return success;
    }
}
