/*
 * Asks the feedback server whether unread replies exist and tells one listener, on the UI thread,
 * only when that answer changes. Setting a listener clears the last answer, registers a login task
 * once, and starts a background check; each later login checks again. showUserFeedback stands
 * apart and only opens the feedback page.
 */
package com.kwai.opensdk.allin.client;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.kwai.opensdk.allin.client.enums.FeaturesListType;
import com.kwai.opensdk.allin.client.listener.AllInFeedBackListener;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.log.Flog;
import com.kwai.opensdk.allin.internal.manager.OkHttpManager;
import com.kwai.opensdk.allin.internal.manager.TaskDespatchManager;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.utils.DataUtil;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * The player's feedback centre: its page, and whether it holds replies the player has not read.
 */
public class AllInFeedBackClient {

    private static final String TAG = "AllInFeedBackClient";

    /**
     * Volatile because the network check and the UI callback read it on threads other than the one
     * that set it.
     */
    private static volatile AllInFeedBackListener sListener;
    /**
     * Last answer told to the listener; null means none yet, so the first answer always gets
     * through.
     */
    private static Boolean sHasNewReply;
    /**
     * Prevents a second login task from being registered when the listener is replaced.
     */
    private static boolean sTaskRegistered;

    /**
     * Sets the listener and checks for new replies now and after each login. The listener hears
     * the first answer and each change after it.
     */
    public static synchronized void setAllInFeedBackListener(AllInFeedBackListener listener) {
        sListener = listener;
        // Cleared so the new listener hears the next answer even if it matches the last one.
        sHasNewReply = null;
        if (!sTaskRegistered) {
            sTaskRegistered = true;
            TaskDespatchManager.registerTask(new TaskDespatchManager.Task() {
                @Override
                public void onLoginSuccess() {
                    checkNewReply();
                }
            });
        }
        // Run off the calling thread since checkNewReply blocks on the network.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                checkNewReply();
            }
        });
    }

    /**
     * Opens the feedback page in the SDK's web view.
     */
    public static boolean showUserFeedback(Activity activity) {
        if (activity == null) {
            return false;
        }
        Intent intent = new Intent(activity, AllInWebViewActivity.class);
        intent.putExtra("webview_url", Constant.getUserFeedBackUrl());
        activity.startActivity(intent);
        return true;
    }

    /**
     * Blocking; asks the feedback server whether there are unread replies.
     */
    public static void checkNewReply() {
        // With no listener there is no one to tell, so no request is made.
        if (sListener == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Blank values are left out of the query rather than sent empty.
        putIfValid(params, "app_id", DataUtil.getAppId());
        putIfValid(params, "game_id", AllInSDKClient.getGameId());
        putIfValid(params, "game_token", AllInSDKClient.getGameToken());
        putIfValid(params, "game_user_id", AllInSDKClient.getFeatures(FeaturesListType.FEED_BACK).get("GAME_USER_ID"));
        Request request = OkHttpManager.getDefaultRequestBuild()
                .get()
                .url(OkHttpManager.buildUrl(Constant.getHasNewReplayUrl(), params))
                .build();
        try {
            Response response = OkHttpManager.getOkHttpClient(null).newCall(request).execute();
            if (!response.isSuccessful()) {
                return;
            }
            JSONObject json = new JSONObject(response.body().string());
            // Only result 1 counts; e.g. {"result":1,"has_new":true} gives true, while a missing
            // has_new reads as false.
            if (json.optInt("result") == 1) {
                onNewReply(json.optBoolean("has_new"));
            } else {
                Flog.e(TAG, "has new reply failed: " + json.optString("error_msg"));
            }
        } catch (Exception e) {
            Flog.e(TAG, e.getMessage());
        }
    }

    private static synchronized void onNewReply(final boolean hasNewReply) {
        // The same answer twice, e.g. false then false, is not reported again.
        if (sHasNewReply != null && sHasNewReply == hasNewReply) {
            return;
        }
        sHasNewReply = hasNewReply;
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                // Read into a local so that a listener cleared before this runs is not called.
                AllInFeedBackListener listener = sListener;
                if (listener != null) {
                    listener.onNewReplyChange(hasNewReply);
                }
            }
        });
    }

    private static void putIfValid(Map<String, String> params, String key, String value) {
        if (!TextUtils.isEmpty(value)) {
            params.put(key, value);
        }
    }
}
