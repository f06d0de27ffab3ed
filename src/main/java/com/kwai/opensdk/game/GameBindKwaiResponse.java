/*
 * Carries the result of a game bind request plus an optional certification record, which
 * fromBundle parses from a JSON string and writeToIntent writes back as JSON under the same
 * "certification" key; both checks return false when no record is held.
 */
package com.kwai.opensdk.game;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.common.ApiResponse;
import com.kwai.opensdk.common.data.CertificationInfo;
import com.kwai.opensdk.common.util.Log;

import org.json.JSONObject;

public class GameBindKwaiResponse extends ApiResponse {

    private CertificationInfo certification;

    @Override
    public void fromBundle(Bundle bundle) {
        super.fromBundle(bundle);
        String certificationStr = bundle.getString("certification");
        // A missing or empty string leaves certification unchanged, and a parse failure is only
        // logged, so the field keeps its previous value.
        if (!TextUtils.isEmpty(certificationStr)) {
            try {
                certification = CertificationInfo.toCertificationInfo(new JSONObject(certificationStr));
            } catch (Exception e) {
                Log.e(" GameBindKwaiResponse", e.getMessage() + "");
            }
        }
    }

    public void writeToIntent(Intent intent) {
        // The command is set twice under one key, both times from getCommand.
        intent.putExtra("kwai_command", getCommand());
        Bundle data = new Bundle();
        data.putInt("kwai_response_error_code", getErrorCode());
        data.putString("kwai_response_error_msg", getErrorMsg());
        data.putString("kwai_command", getCommand());
        // Omitted when null, which fromBundle then reads as no certification.
        if (certification != null) {
            data.putString("certification", CertificationInfo.toJson(certification));
        }
        intent.putExtras(data);
    }

    public void setCertification(CertificationInfo certificationInfo) {
        this.certification = certificationInfo;
    }

    public boolean isCertified() {
        return certification != null && certification.isCertified();
    }

    /**
     * Certified and not restricted.
     */
    public boolean isAuthorized() {
        return certification != null && certification.isCertified() && !certification.isRestricted();
    }
}
