/*
 * Holds the result of a login: the base error code and message plus an optional game token, an
 * account-switch flag and certification details. parseBundle reads these from a Bundle and
 * writeToIntent writes them under the same keys. The certification queries answer only from what
 * parseBundle stored.
 */
package com.kwai.opensdk.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.kwai.opensdk.common.ApiResponse;
import com.kwai.opensdk.common.data.CertificationInfo;
import com.kwai.opensdk.common.data.GameToken;

import org.json.JSONObject;

/**
 * 登录请求结果，含登录成功
 */
public class LoginResponse extends ApiResponse {
    private GameToken gameToken;
    private boolean switchAccount;
    /**
     * Only parseBundle sets this. A response built with the no-argument constructor and
     * setGameToken leaves it null, so the certification queries return false or an empty name.
     */
    private CertificationInfo certificationInfo;

    public LoginResponse() {
    }

    public LoginResponse(Bundle bundle) {
        parseBundle(bundle);
    }

    @Override
    public void parseBundle(Bundle bundle) {
        // Base fields come first; missing keys leave the token and certification null and
        // switchAccount false.
        super.parseBundle(bundle);
        String str = bundle.getString("game_token");
        switchAccount = bundle.getBoolean("switch_account");
        String certificationInfoStr = bundle.getString("certificationInfo");
        if (!TextUtils.isEmpty(certificationInfoStr)) {
            // Malformed certification JSON is swallowed, leaving certificationInfo null instead of
            // failing the whole parse.
            try {
                certificationInfo = CertificationInfo.toCertificationInfo(new JSONObject(certificationInfoStr));
            } catch (Exception e) {
                //ignore
            }

        }
        // Parsed after the certification so the new token can carry it.
        if (!TextUtils.isEmpty(str)) {
            gameToken = new GameToken(str);
            gameToken.setCertificationInfo(certificationInfo);
        }
    }

    public void setGameToken(GameToken gameToken) {
        this.gameToken = gameToken;
    }

    public GameToken getGameToken() {
        return gameToken;
    }

    public boolean isSuccess() {
        // 1 is the single success code, the same value launchLogin always sets.
        return getErrorCode() == 1;
    }

    public void setSwitchAccountFlag(boolean switchAccount) {
        this.switchAccount = switchAccount;
    }

    public boolean isSwitchAccount() {
        return switchAccount;
    }

    /**
     * putExtras merges the bundle entries into the same extras as the command. The certification
     * written comes from the token, not from this object's field.
     */
    public void writeToIntent(Intent intent) {
        intent.putExtra("kwai_command", getCommand());

        Bundle bundle = new Bundle();
        bundle.putInt("kwai_response_error_code", getErrorCode());
        bundle.putString("kwai_response_error_msg", getErrorMessage());
        if (gameToken != null) {
            bundle.putString("game_token", gameToken.toJSON());
        }
        bundle.putBoolean("switch_account", switchAccount);
        if (gameToken != null && gameToken.getCertificationInfo() != null) {
            bundle.putString("certificationInfo", CertificationInfo.toJson(gameToken.getCertificationInfo()));
        }
        intent.putExtras(bundle);
    }

    public boolean isLoginByCertification() {
        if (certificationInfo != null) {
            return certificationInfo.isEnabled();
        } else {
            return false;
        }
    }

    public String getLoginName() {
        // A name is returned only when certification is off. For example, certification enabled
        // with name "A" gives "".
        if (certificationInfo != null && !isLoginByCertification() && !TextUtils.isEmpty(certificationInfo.getName())) {
            return certificationInfo.getName();
        }
        return "";
    }

    public boolean needsCertification(){
        return certificationInfo!=null && isLoginByCertification() && !certificationInfo.isVerified();
    }

    /**
     * True when certification is switched on and an uncertified account may not play restricted.
     */
    public boolean isCertificationMandatory() {
        return certificationInfo != null && certificationInfo.isEnabled() && !certificationInfo.isRestricted();
    }

    /**
     * A notice to show once the login is done. No answer of the SDK's servers carries one.
     */
    public String getConfirmMessage() {
        return null;
    }
}
