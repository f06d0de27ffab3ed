/*
 * The pay contract: callers ask which methods are supported, read extra order data, and start a
 * payment from a PayModel.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import com.kwai.opensdk.allin.client.model.PayModel;

import java.util.Map;

/**
 * Channel pay plugin. Results go back through AllInServer.
 */
public interface IPay {

    boolean isMethodSupport(String methodName);

    /**
     * Sent with the order as sdk_payload; may be null.
     */
    Map<String, String> getExtraData();

    void pay(PayModel payModel);
}
