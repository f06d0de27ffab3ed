/*
 * Holds the identifiers and flags of a game session together with its certification and addiction
 * state. toJSON and the String constructor round-trip it under snake_case keys, with the
 * certification embedded as a nested object. The addiction info is not written, so a token read
 * back from text has none until setAddictionInfo is called. Token, sign, tourist and refresh-login
 * flags change in place; game id and scope never do after construction.
 */
package com.kwai.opensdk.common.data;

import com.kwai.opensdk.AuthConstants;
import com.kwai.opensdk.common.util.Log;

import org.json.JSONObject;

/**
 * The game session of the logged-in account. It records the scope in force when it was issued, so
 * that a later change of scope asks for a new authorization.
 */
public class GameToken {
    private String gameId;
    private String gameToken;
    private String tokenSign;
    private boolean tourist;
    private boolean standAlone;
    private boolean loginByRefreshToken;
    private String scope;
    private AddictionInfo addictionInfo;
    private CertificationInfo certificationInfo;

    public GameToken(String gameId, String gameToken, String tokenSign, boolean tourist, boolean standAlone) {
        this.gameId = gameId;
        this.gameToken = gameToken;
        this.tokenSign = tokenSign;
        this.tourist = tourist;
        this.standAlone = standAlone;
        // loginByRefreshToken starts false, and the addiction and certification info start null.
        this.scope = AuthConstants.getScope();
    }

    /**
     * Reads what toJSON wrote. Unparsable text leaves every field empty.
     */
    public GameToken(String json) {
        try {
            // The opt reads below give "" or false for missing keys, so only this parse of the
            // whole text can fail.
            JSONObject object = new JSONObject(json);
            gameId = object.optString("game_id");
            gameToken = object.optString("game_token");
            tokenSign = object.optString("token_sign");
            tourist = object.optBoolean("tourist");
            standAlone = object.optBoolean("stand_alone");
            loginByRefreshToken = object.optBoolean("login_by_refresh_token");
            scope = object.optString("scope");
            // A missing certification object gives null, so callers of getCertificationInfo must
            // allow for null.
            certificationInfo = CertificationInfo.toCertificationInfo(object.optJSONObject("certification"));
        } catch (Exception e) {
            Log.e("GameToken", e.getMessage());
        }
    }

    public String toJSON() {
        try {
            JSONObject object = new JSONObject();
            object.put("game_id", gameId);
            object.put("game_token", gameToken);
            object.put("token_sign", tokenSign);
            object.put("tourist", tourist);
            object.put("stand_alone", standAlone);
            object.put("login_by_refresh_token", loginByRefreshToken);
            object.put("scope", scope);
            // Omitted when null, which reads back as null in the String constructor.
            if (certificationInfo != null) {
                // The toJson text is parsed again into a nested object; if toJson returns "", this
                // parse throws and the whole method returns "".
                object.put("certification", new JSONObject(CertificationInfo.toJson(certificationInfo)));
            }
            return object.toString();
        } catch (Exception e) {
            Log.e("GameToken", e.getMessage());
            // An empty string means the token could not be written.
            return "";
        }
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameToken() {
        return gameToken;
    }

    /**
     * Replaces the token value in place; the game id, scope and flags stay.
     */
    public void setGameToken(String gameToken) {
        this.gameToken = gameToken;
    }

    public String getTokenSign() {
        return tokenSign;
    }

    public void setTokenSign(String tokenSign) {
        this.tokenSign = tokenSign;
    }

    public String getScope() {
        return scope;
    }

    public boolean isTourist() {
        return tourist;
    }

    public boolean isStandAlone() {
        return standAlone;
    }

    /**
     * A bound guest becomes a full account.
     */
    public void bindSuccess() {
        // Only the tourist flag changes; ids, token, sign and scope stay as they were.
        tourist = false;
    }

    public boolean isLoginByRefreshToken() {
        return loginByRefreshToken;
    }

    public void setLoginByRefreshToken(boolean loginByRefreshToken) {
        this.loginByRefreshToken = loginByRefreshToken;
    }

    public AddictionInfo getAddictionInfo() {
        return addictionInfo;
    }

    public void setAddictionInfo(AddictionInfo addictionInfo) {
        this.addictionInfo = addictionInfo;
    }

    public CertificationInfo getCertificationInfo() {
        return certificationInfo;
    }

    public void setCertificationInfo(CertificationInfo certificationInfo) {
        this.certificationInfo = certificationInfo;
    }
}
