package com.kwai.opensdk.phonelogin.callback;

/**
 * 异步回调基类
 *
 */
public interface ResultCallback {

    /**
     * 回调成功
     *
     */
    void onSuccess();

    /**
     * 回调失败
     *
     * 
     */
    void onFailure();
}
