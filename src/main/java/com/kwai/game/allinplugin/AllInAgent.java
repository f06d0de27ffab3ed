/*
 * Bridges a native account, push, feedback and reporting SDK to a Unity game through private
 * static methods and static listener objects. Each listener that talks back turns an SDK callback
 * into a JSON string and sends it to the Unity object named by Target with UnitySendMessage, under
 * a method name such as OnInitCallback or OnLoginCallback. In these payloads "code" is 0 on
 * success and otherwise carries the SDK's own error code, or -1 for a missing user. The listeners
 * are created once and shared by every call of the method that passes them. The DEBUG flag only
 * gates logcat output and never changes what Unity receives.
 */
package com.kwai.game.allinplugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.kwai.opensdk.allin.client.AllInFeedBackClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.Config;
import com.kwai.opensdk.allin.client.Push;
import com.kwai.opensdk.allin.client.Report;
import com.kwai.opensdk.allin.client.enums.FeaturesListType;
import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInFeedBackListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPushListener;
import com.kwai.opensdk.allin.client.listener.AllInUserInfoListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.User;
import com.kwai.opensdk.allin.internal.log.ILog;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.utils.NotificationUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AllInAgent {
    private static final String TAG = AllInAgent.class.getName();
    /**
     * UnitySendMessage delivers each result to the Unity GameObject with exactly this name, so the
     * scene object must be named the same or every callback is dropped on the Unity side.
     */
    private static final String Target = "AllInAgent";
    /**
     * Gates only the Log.d calls; callbacks to Unity are sent whether this is true or false.
     */
    private static boolean DEBUG = false;

    /**
     * Reports the init outcome to OnInitCallback: success sends {"code":0,"channel":...}, while
     * failure forwards the SDK's code and msg, so the Unity side should check for code 0.
     */
    private static AllInInitListener initListener = new AllInInitListener() {
        @Override
        public void onSuccess(String channel) {
            if (DEBUG) Log.d(TAG, String.format("[init] init sdk success. channel: %s", channel));

            JSONObject result = new JSONObject();
            try {
                result.put("code", 0);
                result.put("channel", channel);
                UnityPlayer.UnitySendMessage(Target, "OnInitCallback", result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int code, String msg) {
            if (DEBUG)
                Log.d(TAG, String.format("[init] init sdk failed. code: %d msg: %s", code, msg));

            JSONObject result = new JSONObject();
            try {
                result.put("code", code);
                result.put("msg", msg);
                UnityPlayer.UnitySendMessage(Target, "OnInitCallback", result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 初始化
     *
     * @param isLandscape 是否为横屏
     * @param subId       内部标识
     */
    private static void init(boolean isLandscape, String subId) {
        // The float is closed straight after init is started, and initPush then runs whether or
        // not init later succeeds, because nothing here waits on initListener.
        AllInSDKClient.init(isLandscape, initListener, subId, new int[]{1, 2});
        AllInSDKClient.closeFloat();

        // 注册远程推送
        initPush();
    }

    /**
     * Shared by login() and guestLogin(); a normal login and an account switch both send code 0
     * with userId and token to OnLoginCallback, so Unity cannot tell the two apart from the
     * payload.
     */
    private static AllInUserListener loginListener = new AllInUserListener() {
        @Override
        public void onSuccess(AccountModel accountModel) {
            if (DEBUG)
                Log.d(TAG, String.format("[Login] login success. userId: %s", accountModel.getSdkUserId()));

            JSONObject result = new JSONObject();
            try {
                result.put("code", 0);
                result.put("userId", accountModel.getSdkUserId());
                result.put("token", accountModel.getSdkToken());
                UnityPlayer.UnitySendMessage(Target, "OnLoginCallback", result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLogout() {
        }

        @Override
        public void onError(int code, String msg) {
            if (DEBUG)
                Log.d(TAG, String.format("[Login] login failed. code: %d msg: %s", code, msg));

            JSONObject result = new JSONObject();
            try {
                result.put("code", code);
                result.put("msg", msg);
                UnityPlayer.UnitySendMessage(Target, "OnLoginCallback", result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSwitchAccount(AccountModel accountModel) {
            if (DEBUG)
                Log.d(TAG, String.format("[Login] switch account. userId: %s", accountModel.getSdkUserId()));

            JSONObject result = new JSONObject();
            try {
                result.put("code", 0);
                result.put("userId", accountModel.getSdkUserId());
                result.put("token", accountModel.getSdkToken());
                UnityPlayer.UnitySendMessage(Target, "OnLoginCallback", result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onQueryResult(String result) {

        }
    };

    /**
     * 账号登录
     */
    private static void login() {
        AllInSDKClient.login(loginListener);
    }

    /**
     * 游客登录
     */
    private static void guestLogin() {
        // Same listener as login(), so a visitor login reports to Unity in the same JSON shape as
        // a normal account login.
        AllInSDKClient.login(loginListener, UserType.Login.VISITOR);
    }

    /**
     * 绑定游客的游戏账号
     */
    private static void bindAccount() {
        // No listener is passed, so this class sends Unity nothing about the bind result.
        AllInSDKClient.bind();
    }

    /**
     * 直接切换账号
     */
    private static void switchAccountLogin(boolean isGuestLogin) {
        if (isGuestLogin) {  // 切换游客账号登录
            // Neither branch passes a listener, so this method itself sends nothing to Unity.
            AllInSDKClient.switchLogin(UserType.Login.VISITOR);
        } else { // 切换普通账号登录
            AllInSDKClient.switchLogin();
        }
    }

    /**
     * Used only by logout(); onLogout sends {"code":0} to OnLogoutCallback, and errors send code
     * and msg to the same method.
     */
    private static AllInUserListener logoutListener = new AllInUserListener() {
        @Override
        public void onSuccess(AccountModel accountModel) {

        }

        @Override
        public void onLogout() {
            if (DEBUG) Log.d(TAG, "[Logout] logout success.");

            JSONObject result = new JSONObject();
            try {
                result.put("code", 0);
                UnityPlayer.UnitySendMessage(Target, "OnLogoutCallback", result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onError(int code, String msg) {
            if (DEBUG)
                Log.d(TAG, String.format("[Logout] logout failed. code: %d msg: %s", code, msg));

            JSONObject result = new JSONObject();
            try {
                result.put("code", code);
                result.put("msg", msg);
                UnityPlayer.UnitySendMessage(Target, "OnLogoutCallback", result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSwitchAccount(AccountModel accountModel) {
            // An account switch seen here is sent to OnLoginCallback rather than OnLogoutCallback,
            // in the same shape loginListener uses.
            if (DEBUG) Log.d(TAG, "[SwitchAccount] switch account.");

            JSONObject result = new JSONObject();
            try {
                result.put("code", 0);
                result.put("userId", accountModel.getSdkUserId());
                result.put("token", accountModel.getSdkToken());
                UnityPlayer.UnitySendMessage(Target, "OnLoginCallback", result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onQueryResult(String result) {

        }
    };

    /**
     * 登出
     */
    private static void logout() {
        AllInSDKClient.logoff(logoutListener);
    }

    /**
     * A null user becomes {"code":-1,"msg":"user info is null"}; otherwise the uid, ksOpenId and
     * the anonymous, certificated and adult flags are sent with code 0 to OnGetUserInfoCallback.
     */
    private static AllInUserInfoListener userInfoListener = new AllInUserInfoListener() {
        @Override
        public void onResult(User user) {
            if (user == null) {
                if (DEBUG) Log.d(TAG, "[GetUserInfo] failed");

                JSONObject result = new JSONObject();
                try {
                    result.put("code", -1);
                    result.put("msg", "user info is null");
                    UnityPlayer.UnitySendMessage(Target, "OnGetUserInfoCallback", result.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                if (DEBUG)
                    Log.d(TAG, String.format("[GetUserInfo] uid: %d, ksOpenId: %s, anonymous: %s, certificated: %s, adult: %s", user.uid, user.ksOpenId, user.anonymous, user.certificated, user.adult));

                JSONObject result = new JSONObject();
                try {
                    result.put("code", 0);
                    result.put("uid", user.uid);
                    result.put("ksOpenId", user.ksOpenId);
                    result.put("anonymous", user.anonymous);
                    result.put("certificated", user.certificated);
                    result.put("adult", user.adult);
                    UnityPlayer.UnitySendMessage(Target, "OnGetUserInfoCallback", result.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 获取用户信息
     */
    private static void getUserInfo() {
        AllInSDKClient.getUserInfo(userInfoListener);
    }

    /**
     * 设置游戏侧的userId
     *
     * @param userId 游戏账号的user id
     */
    private static void setUserId(String userId) {
        if (DEBUG) Log.d(TAG, String.format("[Init] set user Id: %s", userId));
        // Stores the game's own account id in the SDK's Config; nothing is reported back to Unity.
        Config.setUserId(userId);
    }

    /**
     * 上报任务事件
     *
     * @param eventName 事件名称
     * @param jsonData  事件的数据
     */
    private static void reportTaskEvent(String eventName, String jsonData) {
        // jsonData is logged before parsing, so with DEBUG on, malformed input still shows up in
        // the log.
        if (DEBUG) Log.d(TAG, String.format("[reportTaskEvent] eventName: %s jsonData: %s", eventName, jsonData));

        try {
            // A jsonData that is not a JSON object throws here, and the catch below means no event
            // is reported at all.
            JSONObject json = new JSONObject(jsonData);
            Map<String, String> map = new HashMap<>();
            Iterator<String> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // getString coerces each value to a string, so {"level":5,"win":true} becomes the
                // map {"level":"5","win":"true"}.
                map.put(key, json.getString(key));
            }
            // Reached only after every key has been copied, so a failure partway through reports
            // nothing rather than a partial map.
            Report.report(eventName, map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every push callback only writes to logcat when DEBUG is on; none of them forwards anything
     * to Unity.
     */
    private static AllInPushListener pushListener = new AllInPushListener() {
        @Override
        public void onReceivePassThroughMessage(String pushName, String content) {
            if (DEBUG)
                Log.d(TAG, String.format("[push] 透传消息 onReceivePassThroughMessage. pushName: %s content: %s", pushName, content));
        }

        @Override
        public void onNotificationMessageArrived(String pushName, String content) {
            if (DEBUG)
                Log.d(TAG, String.format("[push] 通知到达 onNotificationMessageArrived. pushName: %s content: %s", pushName, content));
        }

        @Override
        public void onNotificationMessageClicked(String pushName, String content) {
            if (DEBUG)
                Log.d(TAG, String.format("[push] 通知点击 onNotificationMessageClicked. pushName: %s content: %s", pushName, content));
        }

        @Override
        public void onTokenAvailable(String pushName, String token) {
            if (DEBUG)
                Log.d(TAG, String.format("[push] 链接成功 onTokenAvailable. pushName: %s token: %s", pushName, token));
        }

        @Override
        public void onRegisterResult(String pushName, boolean isSuccess, long errorCode) {
            if (DEBUG)
                Log.d(TAG, String.format("[push] 推送注册 onRegisterResult. pushName: %s isSuccess: %s errorCode: %d", pushName, String.valueOf(isSuccess), errorCode));
        }

        @Override
        public void onUnRegisterResult(String pushName, boolean isSuccess, long errorCode) {
            if (DEBUG)
                Log.d(TAG, String.format("[push] 推送注销 onUnRegisterResult. pushName: %s isSuccess: %s errorCode: %d", pushName, String.valueOf(isSuccess), errorCode));
        }

        @Override
        public void onSubscribeResult(String pushName, boolean isSuccess, long errorCode) {
            if (DEBUG)
                Log.d(TAG, String.format("[push] 添加结果 onSubscribeResult. pushName: %s isSuccess: %s errorCode: %d", pushName, String.valueOf(isSuccess), errorCode));
        }

        @Override
        public void onUnSubscribeResult(String pushName, boolean isSuccess, long errorCode) {
            if (DEBUG)
                Log.d(TAG, String.format("[push] 删除结果 onUnSubscribeResult. pushName: %s isSuccess: %s errorCode: %d", pushName, String.valueOf(isSuccess), errorCode));
        }
    };

    /**
     * 注册远程推送
     */
    private static void initPush() {
        // Called from init(), so the push listener is registered each time init runs.
        Push.registerPush(pushListener);
    }

    private static AllInFeedBackListener feedBackListener = new AllInFeedBackListener() {
        @Override
        public void onNewReplyChange(boolean hasNewReply) {
            if (DEBUG) Log.d(TAG, String.format("[Feedback] hasNewReply: %s", String.valueOf(hasNewReply)));

            JSONObject result = new JSONObject();
            try {
                // The flag is sent as the string "true" or "false", not as a JSON boolean, so
                // Unity has to compare strings.
                result.put("available", String.valueOf(hasNewReply));
                UnityPlayer.UnitySendMessage(Target, "OnFeedbackCallback", result.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 初始化Feedback
     */
    private static void initFeedback(String gameUserId) {
        HashMap<String, String> featuresMapping = new HashMap<>();
        // The game-side user id is registered under the GAME_USER_ID key of the FEED_BACK feature
        // before the reply listener is set.
        featuresMapping.put("GAME_USER_ID", gameUserId);
        AllInSDKClient.registerFeatures(FeaturesListType.FEED_BACK, featuresMapping);
        AllInFeedBackClient.setAllInFeedBackListener(feedBackListener);
    }

    /**
     * 显示Feedback页面
     */
    private static boolean showFeedbackPage() {
        // Returns the SDK's own result and needs UnityPlayer.currentActivity to be set when it is
        // called.
        return AllInFeedBackClient.showUserFeedback(UnityPlayer.currentActivity);
    }

    private static void printFeedbackLog(String level, String msg) {
        // Enum valueOf is case-sensitive and throws IllegalArgumentException for any name that is
        // not an exact LogLevel constant; that exception is not caught here.
        AllInSDKClient.printlnLog(ILog.LogLevel.valueOf(level), msg);
    }

    /**
     * 检查推送限制
     *
     * @return true: 通知未限制  false: 通知已限制
     */
    private static boolean checkNotificationLimit() {
        // true means the app's notifications are enabled and false means they are blocked.
        return NotificationUtil.isNotificationEnable(UnityPlayer.currentActivity);
    }

    /**
     * 跳转系统通知设置页
     */
    private static void jumpToNotificationSettings() {
        NotificationUtil.openNotification(UnityPlayer.currentActivity);
    }

    /**
     * 获取设备id
     *
     * @return 返回设备id
     */
    private static String getDeviceId() {
        String deviceId = null;
        try {
            // Any exception from the SDK is swallowed, so callers get null instead of an error.
            deviceId = DataUtil.getDeviceId();
        } catch (Exception exception) {

        }
        return deviceId;
    }

    /**
     * 检测应用包是否存在
     *
     * @param packageName 目标应用包名
     * @return true: 存在  false: 不存在
     */
    private static boolean checkAppIsExist(String packageName) {
        // Uses the application context of the current activity, so UnityPlayer.currentActivity
        // must be non-null.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        return DataUtil.isAppInstalled(context, packageName);
    }

    /**
     * 跳转应用
     *
     * @param packageName 应用包名
     */
    private static void openAppByPackageName(String packageName) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        // getLaunchIntentForPackage returns null when the package is missing or has no launcher
        // activity; in that case the method does nothing.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            // Required because the activity is started from an application context rather than an
            // Activity.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    /**
     * 跳转URL样式的应用
     *
     * @param actionUrl 应用URL
     */
    private static void openAppByUrl(String actionUrl) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        try {
            // No action is set, so the target is chosen from the URI alone; if nothing can handle
            // it, startActivity throws and the catch only prints the trace.
            Intent intent = new Intent();
            intent.setData(Uri.parse(actionUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取Channel
     *
     * @return 返回Channel字符串
     */
    private static String getChannel() {
        String channel = null;
        try {
            // As with getDeviceId, a failure yields null rather than an exception.
            channel = DataUtil.getChannel();
        } catch (Exception exception) {

        }
        return channel;
    }
}
