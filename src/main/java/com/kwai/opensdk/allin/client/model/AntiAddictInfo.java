/*
 * Plain bean filled through setters; isNormal is the one derived value, and it is read from status
 * alone.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * Anti-addiction state sent by the server; status 0 means no restriction applies.
 */
public class AntiAddictInfo {

    private boolean anonymous;
    private boolean canClose;
    private String message;
    /**
     * Any non-zero value counts as restricted in isNormal.
     */
    private int status;

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public boolean isCanClose() {
        return canClose;
    }

    public void setCanClose(boolean canClose) {
        this.canClose = canClose;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * E.g. status 2 gives false whatever canClose and message hold; only 0 gives true.
     */
    public boolean isNormal() {
        return status == 0;
    }
}
