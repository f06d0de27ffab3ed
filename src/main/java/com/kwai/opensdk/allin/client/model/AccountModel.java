/*
 * Plain bean with getters and setters; nothing is checked, so any field may be null until it is
 * set.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * The login result handed to the game: the SDK user id (game id), its token and the token's sign.
 */
public class AccountModel {

    private String sdkUserId;
    private String sdkToken;
    private String sdkTokenSign;
    /**
     * Free-form extra data; this class does not define its format.
     */
    private String extension;

    public String getSdkUserId() {
        return sdkUserId;
    }

    public void setSdkUserId(String sdkUserId) {
        this.sdkUserId = sdkUserId;
    }

    public String getSdkToken() {
        return sdkToken;
    }

    public void setSdkToken(String sdkToken) {
        this.sdkToken = sdkToken;
    }

    public String getSdkTokenSign() {
        return sdkTokenSign;
    }

    public void setSdkTokenSign(String sdkTokenSign) {
        this.sdkTokenSign = sdkTokenSign;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
