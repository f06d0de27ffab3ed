/*
 * Each task instance runs one polling loop. The lifecycle hooks start or stop it, each round runs
 * a blocking HTTP GET on ThreadUtil's pool, and the main-looper handler schedules the next round.
 * The requests counter is shared between the hooks and the pool threads. Every start or stop
 * raises it, so only the newest round may deliver results or schedule another. Processors live in
 * a static map that all instances share.
 */
package com.kwai.opensdk.allin.internal.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * While a user is logged in and the app is in the foreground, asks the user-status server for its
 * actions ({"result":1,"interval":ms,"actions":{name:value}}) and hands each registered action its
 * value. It asks again after the server's interval.
 */
public class ActionTask extends TaskDespatchManager.Task {

    private static final String TAG = "ActionTask";

    /**
     * Five minutes in milliseconds. It is used until a server answer carries a positive interval.
     */
    private static final long DEFAULT_INTERVAL = 5 * 60 * 1000;

    /**
     * Keyed by action name. Registering a name again replaces its processor, and ConcurrentHashMap
     * rejects a null name or processor.
     */
    private static final Map<String, ActionProcesser> processers = new ConcurrentHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Written on a pool thread and read by later rounds. A server value, once set, stays until
     * another positive value replaces it.
     */
    private volatile long interval = DEFAULT_INTERVAL;

    /** Counts requests and stops; an answer is applied only while its request is still the last. */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Posted to the main-looper handler, so each timed round is started from the main thread and
     * then moves to the pool.
     */
    private final Runnable nextRequest = new Runnable() {
        @Override
        public void run() {
            onImmediateStart();
        }
    };

    public static void registerActionProcess(String action, ActionProcesser processer) {
        processers.put(action, processer);
    }

    @Override
    public void onLoginSuccess() {
        onImmediateStart();
    }

    @Override
    public void onForeground() {
        onImmediateStart();
    }

    @Override
    public void onBackground() {
        stop();
    }

    @Override
    public void onLogout() {
        stop();
    }

    /**
     * Asks now and restarts the interval.
     */
    public void onImmediateStart() {
        // Removes a pending timed round, so a start during the wait does not leave two loops
        // running.
        handler.removeCallbacks(nextRequest);
        final int number = requests.incrementAndGet();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                requestActions(number);
            }
        });
    }

    private void stop() {
        // Raising the counter without sending a request makes any round in flight stale.
        requests.incrementAndGet();
        handler.removeCallbacks(nextRequest);
    }

    /**
     * Blocking. Nothing is asked while no action is registered or no user is logged in.
     */
    private void requestActions(int number) {
        // Returns without scheduling another round. With no processors or no game id, the loop
        // ends until the next login, foreground or immediate start.
        if (processers.isEmpty() || TextUtils.isEmpty(AllInSDKClient.getGameId())) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("app_id", DataUtil.getAppId());
        params.put("game_id", AllInSDKClient.getGameId());
        params.put("game_token", AllInSDKClient.getGameToken());
        Request request = OkHttpManager.getDefaultRequestBuild()
                .get()
                .url(OkHttpManager.buildUrl(Constant.getUserStatusUrl(), params))
                .build();
        JSONObject result = null;
        try {
            Response response = OkHttpManager.getOkHttpClient(null).newCall(request).execute();
            // A non-2xx status, an unparsable body, or a result other than 1 leaves result null,
            // and every processor then gets onFailed.
            if (response.isSuccessful()) {
                JSONObject json = new JSONObject(response.body().string());
                if (json.optInt("result") == 1) {
                    result = json;
                } else {
                    Flog.e(TAG, "user status failed: " + json.optString("error_msg"));
                }
            }
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
        // Answers come back on a pool in any order: a later request's or a stop makes this one stale.
        if (number != requests.get()) {
            return;
        }
        // A missing or non-positive interval keeps the previous value.
        if (result != null && result.optLong("interval") > 0) {
            interval = result.optLong("interval");
        }
        JSONObject actions = result == null ? null : result.optJSONObject("actions");
        // Processors are called on the pool thread, not the main thread.
        for (Map.Entry<String, ActionProcesser> entry : processers.entrySet()) {
            if (result == null) {
                entry.getValue().onFailed();
            } else if (actions == null || actions.isNull(entry.getKey())) {
                // isNull is true both for an absent key and for a JSON null, so either case
                // reaches onNoConfig.
                entry.getValue().onNoConfig();
            } else {
                entry.getValue().process(actions.opt(entry.getKey()));
            }
        }
        // A stop while the handlers ran leaves this request stale, and nothing is asked again.
        if (number == requests.get()) {
            handler.postDelayed(nextRequest, interval);
        }
    }

    /**
     * Handles the value of one action, named when it is registered.
     */
    public interface ActionProcesser {

        void process(Object value);

        void onFailed();

        void onNoConfig();
    }
}
