package com.kwai.opensdk;

import android.os.Handler;
import android.os.Looper;

import com.kwai.opensdk.pay.ICashListener;

import java.util.List;

/**
 * Hands a cash result on to every cash listener registered in {@link KwaiAPIFactory}, each on the
 * main thread.
 */
class CashListenerAdapter implements ICashListener {

    @Override
    public void onCashSuccess(final String result) {
        List<ICashListener> listeners = KwaiAPIFactory.getClientCashListenerList();
        Handler handler = new Handler(Looper.getMainLooper());
        for (final ICashListener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCashSuccess(result);
                }
            });
        }
    }

    @Override
    public void onCashFailure(final int code, final String msg) {
        List<ICashListener> listeners = KwaiAPIFactory.getClientCashListenerList();
        Handler handler = new Handler(Looper.getMainLooper());
        for (final ICashListener listener : listeners) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCashFailure(code, msg);
                }
            });
        }
    }

    @Override
    public void onCashCancel(final String result) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (final ICashListener listener : KwaiAPIFactory.getClientCashListenerList()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCashCancel(result);
                }
            });
        }
    }
}
