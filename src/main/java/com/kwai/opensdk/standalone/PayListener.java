/*
 * Stand-alone pay callbacks: finish with a result model, or onError with a code and message.
 */
package com.kwai.opensdk.standalone;

import com.kwai.opensdk.allin.client.model.PayResultModel;

/**
 * The game's stand-alone pay listener. Calls arrive on the main thread.
 */
public interface PayListener {
    void finish(PayResultModel result);

    void onError(int code, String message);
}
