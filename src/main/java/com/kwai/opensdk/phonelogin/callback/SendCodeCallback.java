package com.kwai.opensdk.phonelogin.callback;

/**
 * Receives the outcome of a single verification code send request.
 */
public interface SendCodeCallback{
    /**
     * 验证码发送成功
     */
    void onSendSuccess();

    /**
     * 验证码发送失败
     *
     * @param errorCode
     * @param message
     */
    void onSendFailure(int errorCode, String message);
}
