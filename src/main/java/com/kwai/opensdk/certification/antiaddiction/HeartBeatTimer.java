/*
 * Sends periodic anti-addiction heartbeats on a dedicated HandlerThread through a single eagerly
 * created instance. start() registers a foreground listener once and queues an immediate beat.
 * Each beat is handled on the timer thread, calls the certification API and, while running, queues
 * the next beat heartBeatInterval later. A foreground change cancels pending beats and sends one
 * tagged beat: a foreground beat restarts the cycle, while a background beat is sent once and not
 * rescheduled. Server responses can replace the interval and are passed to AntiAddictInfoManager,
 * and destroy() unregisters the listener and drops pending beats.
 */
package com.kwai.opensdk.certification.antiaddiction;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.kwai.opensdk.certification.CertificationApi;
import com.kwai.opensdk.certification.CertificationManager;
import com.kwai.opensdk.common.ActivityStack;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.globalconfig.GlobalConfig;
import com.kwai.opensdk.common.util.Log;

public class HeartBeatTimer {

    private static final String LOG_TAG = "GamingTimer";

    // 调试模式 20s， 默认 5 分钟
    private long heartBeatInterval = GlobalConfig.isDebug() ? 20 * 1000 : 5 * 60 * 1000;
    private HandlerThread timerThread;
    private Handler handler;
    private boolean foreground = true;
    private ActivityStack.ForegroundListener foregroundListener;

    private static HeartBeatTimer instance = new HeartBeatTimer();

    /**
     * Read on the timer thread and in the listener to decide whether beats continue; written by
     * start, startImmediately and destroy.
     */
    private int running = 0; // 0 stopped, 1 started
    private boolean listenerRegistered = false;

    private HeartBeatTimer() {
        timerThread = new HandlerThread("GamingTimer");
        timerThread.start();
        handler = new Handler(timerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Every beat uses what 1. arg1 1 marks a foreground beat, 2 a background beat, and
                // the 0 left by sendEmptyMessage gives a null type.
                if (msg.what != 1) { //identifier of HEART_BEAT
                    return;
                }
                HeartBeatType type = null;
                if (msg.arg1 == 1) {
                    type = HeartBeatType.FOR_FRONT;
                } else if (msg.arg1 == 2) {
                    type = HeartBeatType.FOR_BACKEND;
                }

                sendHeartBeat(type);
                // Background beats end the chain. For example, in a release build beats go out at
                // 0 s, 300 s, 600 s and so on; moving to background sends one beat and stops until
                // foreground returns.
                if (msg.arg1 != 2 && running == 1) {
                    HeartBeatTimer.this.handler.sendEmptyMessageDelayed(1, heartBeatInterval);
                }
            }
        };

        foregroundListener = new ActivityStack.ForegroundListener() {
            @Override
            public void onForegroundChanged(boolean isForeground, int activityStackSize, long foregroundTime, Activity activity) {
                // Foreground state is recorded even while stopped, but beats are only sent while
                // running.
                foreground = isForeground;
                if (running == 0) {
                    return;
                }
                // Cancelling queued beats first keeps a single chain, so a foreground return does
                // not add a second periodic loop.
                handler.removeMessages(1);
                if (foreground) {
                    Log.v(LOG_TAG, " on foreground");
                    Message message = Message.obtain();
                    message.what = 1;
                    message.arg1 = 1;
                    handler.sendMessage(message);
                } else {
                    Log.v(LOG_TAG, " on background");
                    Message message = Message.obtain();
                    message.what = 1;
                    message.arg1 = 2;
                    handler.sendMessage(message);
                }
            }
        };
    }

    /**
     * Runs on the timer thread, not the main thread. Any Throwable is logged and swallowed, so a
     * failed request still lets the caller reschedule.
     */
    private void sendHeartBeat(HeartBeatType type) {
        try {
            AddictionInfo info = CertificationManager.sendHeartBeat(CertificationApi.getContext(), AntiAddictInfoManager.getInstance().getAppId(), type, AntiAddictInfoManager.getInstance().getGameToken());
            if (info != null) {
                if (info.getInterval() > 0) {
                    heartBeatInterval = info.getInterval();
                }
                AntiAddictInfoManager.getInstance().update(info);
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "send heartbeat error" + e.getMessage());
        }
    }

    public void start() {
        Log.v(LOG_TAG, " on start");
        // The foreground listener is added on the first start after creation or destroy.
        if (!listenerRegistered) {
            ActivityStack.getInstance().addForegroundListener(foregroundListener);
            listenerRegistered = true;
        }

        running = 1;
        // Removing pending beats first means repeated start calls still leave only one beat chain
        // queued.
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    /**
     * Same as start but never touches listener registration, so after destroy foreground changes
     * are not tracked.
     */
    public void startImmediately() {
        Log.v(LOG_TAG, " on immediate start");
        running = 1;
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    public void destroy() {
        Log.v(LOG_TAG, "on Destroy");
        if (listenerRegistered) {
            ActivityStack.getInstance().removeForegroundListener(foregroundListener);
            listenerRegistered = false;
        }
        // A beat already being handled still sends, but the running check in handleMessage stops
        // it from rescheduling.
        running = 0;
        handler.removeMessages(1);
    }

    public static HeartBeatTimer getInstance() {
        return instance;
    }
}
