/*
 * Fills its fields from the bundle sent back with an answer and exposes them under several
 * accessor names, all of which read and write the same code and message fields.
 */
package com.kwai.opensdk.common;

import android.os.Bundle;

/**
 * Result of a request: one result code (1 is success) and one message, whatever accessor name a
 * caller uses, plus the command it answers.
 */
public class ApiResponse {
    private int code;
    private String message;
    private String command;

    /**
     * Same job as fromBundle, which subclasses may extend.
     */
    public void parseBundle(Bundle bundle) {
        fromBundle(bundle);
    }

    public void fromBundle(Bundle bundle) {
        command = bundle.getString("kwai_command");
        // Bundle.getInt gives 0 for a missing key, so a bundle without a code reads as not 1, that
        // is, not success; getString gives null for a missing message or command.
        code = bundle.getInt("kwai_response_error_code");
        message = bundle.getString("kwai_response_error_msg");
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Alias of getCode; setErrorCode and setResultCode likewise write the one code field.
     */
    public int getErrorCode() {
        return code;
    }

    public void setErrorCode(int errorCode) {
        this.code = errorCode;
    }

    public int getResultCode() {
        return code;
    }

    public void setResultCode(int resultCode) {
        this.code = resultCode;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return message;
    }

    public String getErrorMsg() {
        return message;
    }

    public void setErrorMsg(String errorMsg) {
        this.message = errorMsg;
    }
}
