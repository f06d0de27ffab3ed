/*
 * Carries the grant result passed to LiveHandler.handleGrantResult as six string fields with plain
 * getters and setters, on top of whatever ApiResponse holds. Every field stays null until its
 * setter runs, and no setter checks or converts what it gets. Readers must therefore handle null.
 */
package com.kwai.opensdk.live;

import com.kwai.opensdk.common.ApiResponse;

/**
 * The result of a live or watch-live grant: the result code (1 is success) and the user's
 * credentials for the live service.
 */
public class LiveInfo extends ApiResponse {
    /**
     * userId, serviceToken and ssecurity are set and read independently; nothing here ties them
     * together.
     */
    private String userId;
    private String serviceToken;
    private String ssecurity;
    private String userIcon;
    private String userGender;
    private String userName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public void setServiceToken(String serviceToken) {
        this.serviceToken = serviceToken;
    }

    public String getSsecurity() {
        return ssecurity;
    }

    public void setSsecurity(String ssecurity) {
        this.ssecurity = ssecurity;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public String getUserGender() {
        return userGender;
    }

    public void setUserGender(String userGender) {
        this.userGender = userGender;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
