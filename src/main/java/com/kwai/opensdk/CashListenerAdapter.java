/*
 * Fans one cash result out to every cash listener the game registered in KwaiAPIFactory. Each
 * delivery is posted through ThreadUtil.executeUI so that the game's callbacks run on the main
 * thread. Each callback copies its arguments into final locals and reads the listener list only
 * when the posted task runs.
 */
package com.kwai.opensdk;

import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.pay.ICashListener;

/**
 * Hands a cash result on to every cash listener registered in {@link KwaiAPIFactory}, on the main
 * thread.
 */
class CashListenerAdapter implements ICashListener {

    @Override
    public void onCashSuccess(final String result) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // Iterating a CopyOnWriteArrayList walks a snapshot, so a listener that
                // unregisters itself inside its callback does not disturb the loop. With no
                // listeners registered, the result is simply dropped.
                for (ICashListener listener : KwaiAPIFactory.getClientCashListenerList()) {
                    listener.onCashSuccess(result);
                }
            }
        });
    }

    @Override
    public void onCashFailure(final int code, final String msg) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                for (ICashListener listener : KwaiAPIFactory.getClientCashListenerList()) {
                    listener.onCashFailure(code, msg);
                }
            }
        });
    }

    @Override
    public void onCashCancel(final String result) {
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                for (ICashListener listener : KwaiAPIFactory.getClientCashListenerList()) {
                    listener.onCashCancel(result);
                }
            }
        });
    }
}
