/*
 * Queues toasts as Runnables and releases them through one Handler so they appear at least 3000 ms
 * apart. Each showToast posts the enqueue onto the handler, so sToasts is only touched on the
 * handler's thread, and then sends a check. A check starts the display loop only when no delayed
 * show is pending. Each show message takes the oldest toast and schedules the next show 3000 ms
 * later, and the loop stops at an empty queue.
 */
package com.kwai.opensdk.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理toast的显示顺序和短时间内toast弹出的频率，避免在短时间内
 * 连续toast闪烁的情况，随后来的toast等待一段时间再显示
 * */
public class ToastManager {

    private static List<Runnable> sToasts = new ArrayList<>();
    private static final int MESSAGE_CHECK_TOAST = 1;
    private static final int MESSAGE_DELAY_SHOW_TOAST = 2;
    private static final int SHORT_DURATION_TIMEOUT = 3000;

    /**
     * The no-argument Handler binds to the looper of the thread that first loads this class.
     */
    private static Handler sMainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_CHECK_TOAST:
                    sMainHandler.removeMessages(MESSAGE_CHECK_TOAST);
                    // This check keeps a single display loop running however many toasts arrive at
                    // once.
                    if (!sMainHandler.hasMessages(MESSAGE_DELAY_SHOW_TOAST)) {
                        sMainHandler.sendEmptyMessage(MESSAGE_DELAY_SHOW_TOAST);
                    }
                    break;
                case MESSAGE_DELAY_SHOW_TOAST:
                    if (sToasts.size() > 0) {
                        // Example: three toasts queued together show at 0, 3000 and 6000 ms; the
                        // message at 9000 ms finds the list empty and schedules nothing.
                        sMainHandler.sendEmptyMessageDelayed(MESSAGE_DELAY_SHOW_TOAST, SHORT_DURATION_TIMEOUT);  //发延迟消息
                        (sToasts.remove(0)).run();  //run runnable，弹toast
                    }
                    break;
            }
        }
    };

    public static void showToast(final Context context, final String msg) {
        final Runnable objMessage = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        };

        //MessageQueue
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sToasts.add(objMessage);
                sMainHandler.sendEmptyMessage(MESSAGE_CHECK_TOAST);
            }
        });
    }

    public static void showToast(Runnable objMessage) {
        // A null Runnable is ignored; otherwise it is queued like a text toast and run when its
        // turn comes.
        if (objMessage == null) {
            return;
        }
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sToasts.add(objMessage);
                sMainHandler.sendEmptyMessage(MESSAGE_CHECK_TOAST);
            }
        });
    }

}
