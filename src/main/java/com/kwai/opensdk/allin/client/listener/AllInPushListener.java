/*
 * Push events for the game; every callback names the push provider, and the register and subscribe
 * calls, along with their undo calls, share one shape of success flag plus error code.
 */
package com.kwai.opensdk.allin.client.listener;

public interface AllInPushListener {

    void onReceivePassThroughMessage(String pushName, String content);

    void onNotificationMessageArrived(String pushName, String content);

    void onNotificationMessageClicked(String pushName, String content);

    void onTokenAvailable(String pushName, String token);

    void onRegisterResult(String pushName, boolean isSuccess, long errorCode);

    void onUnRegisterResult(String pushName, boolean isSuccess, long errorCode);

    void onSubscribeResult(String pushName, boolean isSuccess, long errorCode);

    void onUnSubscribeResult(String pushName, boolean isSuccess, long errorCode);
}
