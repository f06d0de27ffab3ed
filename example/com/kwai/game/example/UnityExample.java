package com.kwai.game.example;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.kwai.game.Unity;
import com.kwai.game.locationplugin.LocationAgent;
import com.kwai.game.allinplugin.AllInAgent;
import com.kwai.game.allinplugin.AllInSchemeClientExt;
import com.kwai.game.utilplugin.UtilAgent;
import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.listener.AllInSchemeListener;
import com.kwai.opensdk.allin.client.model.AdConfig;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.task.ABConfigTask;
import com.kwai.opensdk.allin.internal.task.ConfigSyncTask;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part, and no more: a plain game Activity becomes UnityPlayer.currentActivity, the
 * plugin methods are called by name as Unity calls them, and what comes back is printed (return values
 * here, UnitySendMessage lines from the Unity stand-in). Host does the device's and the host app's
 * part. Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private Activity game;

    @Test
    public void run() throws Exception {
        game = Host.start();
        utilities();
        start();
        background();
        accounts();
        phoneLogin();
        bindAndLive();
        certification();
        pay();
        web();
        location();
    }

    /** U11: UtilAgent. */
    private void utilities() throws Exception {
        System.out.println("== UtilAgent");
        Class<?> util = UtilAgent.class;
        call(util, "copyTextToClipboard", "hello from Unity");
        print("getTextFromClipboard", call(util, "getTextFromClipboard"));
        print("getVersionCode", call(util, "getVersionCode"));
        print("getSystemVersion", call(util, "getSystemVersion"));
        print("getApiLevel", call(util, "getApiLevel"));
        print("getAppName", UtilAgent.getAppName(game));
        File image = new File(game.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        }
        call(util, "saveImageToGallery", image.getPath());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                UtilAgent.getAppName(game) + "/screenshot.png");
        print("gallery copy", copy.getPath() + " exists=" + copy.exists());
        call(util, "saveImageToGallery", "");
        call(util, "jumpToSetting");
        Intent settings = shadowOf(game.getApplication()).getNextStartedActivity();
        print("jumpToSetting", settings.getAction() + " " + settings.getData());
    }

    /** U1, U5, U7, U8, U9: init and the AllInAgent calls that need no server answer. */
    private void start() throws Exception {
        System.out.println("== AllInAgent: init");
        Class<?> agent = AllInAgent.class;
        // A harmless mistake that init checks: the developer config without its kwai_app_id.
        String appId = (String) GlobalData.getProperties().remove("kwai_app_id");
        call(agent, "init", true, "");
        Host.settle(100);
        GlobalData.getProperties().setProperty("kwai_app_id", appId);
        call(agent, "init", true, "");
        Host.settle(100);

        System.out.println("== AllInAgent: game identity, events, log");
        call(agent, "setUserId", "player-42");
        call(agent, "reportTaskEvent", "level_up", "{\"level\":3,\"boss\":true}");
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.server.events().toString().contains("\"level_up\"");
            }
        });
        for (String event : Host.server.events()) {
            if (event.contains("\"level_up\"")) {
                print("stand-in received", new JSONObject(event).getJSONObject("params"));
            }
        }
        call(agent, "printFeedbackLog", "WARN", "boss fight started");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("All_AllInSDKClient")) {
            print("printFeedbackLog", "priority " + item.type + " " + item.tag + ": " + item.msg);
        }

        System.out.println("== AllInAgent: notifications");
        print("checkNotificationLimit", call(agent, "checkNotificationLimit"));
        shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        print("checkNotificationLimit (user turned them off)", call(agent, "checkNotificationLimit"));
        call(agent, "jumpToNotificationSettings");
        Intent settings = shadowOf(game.getApplication()).getNextStartedActivity();
        print("jumpToNotificationSettings", settings.getAction() + " " + settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        System.out.println("== AllInAgent: device and apps");
        print("getDeviceId", call(agent, "getDeviceId"));
        print("getChannel", call(agent, "getChannel"));
        String partner = "com.example.partner";
        print("checkAppIsExist " + partner, call(agent, "checkAppIsExist", partner));
        // The device gets the partner app: a launcher activity that also opens partner:// links.
        ComponentName main = new ComponentName(partner, partner + ".MainActivity");
        ShadowPackageManager packages = shadowOf(game.getPackageManager());
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("partner");
        packages.addIntentFilterForActivity(main, links);
        print("checkAppIsExist " + partner, call(agent, "checkAppIsExist", partner));
        call(agent, "openAppByPackageName", partner);
        print("openAppByPackageName", shadowOf(game.getApplication()).getNextStartedActivity().getComponent().flattenToShortString());
        call(agent, "openAppByUrl", "partner://open?from=shop");
        Intent link = shadowOf(game.getApplication()).getNextStartedActivity();
        print("openAppByUrl", link.getData() + " opens " + game.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        System.out.println("== AllInSchemeClientExt");
        AllInSchemeClientExt.init(Collections.singletonList("shopgame://open"), new AllInSchemeListener() {
            @Override
            public void onResult(Map<String, String> parameters, String path, String schemeHost) {
                print("AllInSchemeListener.onResult", parameters + " " + path + " " + schemeHost);
            }
        });
        Host.settle(100);
        // The host's part: its game activity's onNewIntent hands the new intent to the SDK.
        ActivityLifeCycleManager.getInstance().onNewIntent(game,
                new Intent(Intent.ACTION_VIEW, Uri.parse("shopgame://open/room?id=7&from=share")));
    }

    /** B1-B3: what the SDK's own background work fetched and reported. */
    private void background() throws Exception {
        System.out.println("== background work: options, ad/drift, device report and activation, A/B, monitor");
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ConfigSyncTask.getLiveMode() != 0;
            }
        });
        print("ConfigSyncTask.getLiveMode", ConfigSyncTask.getLiveMode());
        print("ConfigSyncTask.isAbTestEnabled", ConfigSyncTask.isAbTestEnabled());
        AdConfig ad = ConfigSyncTask.getAdConfig();
        print("ConfigSyncTask ad config", ad == null ? null : ad.type + " " + ad.types + " " + ad.adDrifts);

        // Activation: the SDK asked for the phone permission; the user grants it, the host hands the result over.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(game).getLastRequestedPermission() != null;
            }
        });
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        print("permission asked", Arrays.toString(asked.requestedPermissions) + " code " + asked.requestCode);
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("865000000000042");
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityLifeCycleManager.getInstance().onRequestPermissionsResult(game, asked.requestCode,
                asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return DataUtil.hasUploadIMEI();
            }
        });
        print("activation uploaded", DataUtil.hasUploadIMEI());

        // A/B config: the game turns lookups on; the user leaves the game and comes back.
        ABConfigClient.getInstance().setEnable(true);
        Host.gameController.pause().stop();
        Host.settle(100);
        Host.gameController.restart().resume();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ABConfigTask.getInstance().getValue("ab_group") != null;
            }
        });
        print("ABConfigTask ab_group", ABConfigTask.getInstance().getValue("ab_group"));
        print("ABConfigTask ab_task_enable", ABConfigTask.getInstance().getValue("ab_task_enable"));

        // The monitor uploads its records five minutes after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Host.server.monitorBatches().isEmpty();
            }
        });
        for (String batch : Host.server.monitorBatches()) {
            JSONArray infos = new JSONObject(batch).getJSONArray("monitorInfos");
            StringBuilder calls = new StringBuilder();
            for (int i = 0; i < infos.length(); i++) {
                calls.append(" ").append(infos.getJSONObject(i).getString("cmd")).append("=").append(infos.getJSONObject(i).get("errorCode"));
            }
            print("monitor batch at the stand-in, " + infos.length() + " calls", calls.toString().trim());
        }
    }

    /** U2-U4, S1, S7: login, guest login, switch, logout, user info. */
    private void accounts() throws Exception {
        System.out.println("== AllInAgent: accounts");
        final Class<?> agent = com.kwai.game.allinplugin.AllInAgent.class;
        // Holds until Unity gets its next message; the activities that the SDK starts meanwhile are launched.
        class Reply implements java.util.concurrent.Callable<Boolean> {
            private int seen;

            Reply to(String method, Object... args) throws Exception {
                seen = UnityPlayer.messages.size();
                UnityExample.call(agent, method, args);
                return this;
            }

            @Override
            public Boolean call() {
                Host.launchNext();
                return UnityPlayer.messages.size() > seen;
            }
        }
        final Reply reply = new Reply();
        // A harmless mistake that the SDK checks: logout before any login.
        Host.await(reply.to("logout"));

        final int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        reply.to("guestLogin");
        print("permission asked", java.util.Arrays.toString(shadowOf(game).getLastRequestedPermission().requestedPermissions));
        Host.answerPermissions(game, true);
        Host.await(reply);
        Host.await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                return org.robolectric.shadows.ShadowToast.shownToastCount() > toasts;
            }
        });
        print("toast (name that the stand-in gives that id and token)", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Host.await(reply.to("getUserInfo"));
        Host.await(reply.to("logout"));

        // login: the panel opens; the user reads what it offers and takes its guest route.
        reply.to("login");
        final String[] routes = {"phone_num_input_edt", "phone_num_next_btn", "phone_quick_login_btn", "tourist_tv",
                "tourist_iv", "kwai_login_btn"};
        final android.view.View[] views = new android.view.View[routes.length];
        Host.await(new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < routes.length; i++) {
                    views[i] = game.getWindow().getDecorView().findViewById(
                            game.getResources().getIdentifier(routes[i], "id", game.getPackageName()));
                }
                return views[3] != null && views[3].isShown();
            }
        });
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < routes.length; i++) {
            shown.append(views[i] != null && views[i].isShown() ? " " + routes[i] : "");
        }
        print("login panel shows", shown.toString().trim());
        views[3].performClick();
        Host.await(reply);
        Host.await(reply.to("switchAccountLogin", true));
        Host.await(reply.to("getUserInfo"));
    }

    /** S2: SMS code and carrier one-tap login. */
    private void phoneLogin() throws Exception {
        System.out.println("== AllInAgent: phone login (SMS code, several accounts, carrier one-tap)");
        // The user's part on the SDK's screens, and the wait for Unity's next message.
        class User {
            private int seen;

            android.view.View view(String name) {
                return game.getWindow().getDecorView().findViewById(
                        game.getResources().getIdentifier(name, "id", game.getPackageName()));
            }

            android.view.View shown(final String name) throws Exception {
                Host.await(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return view(name) != null && view(name).isShown();
                    }
                });
                return view(name);
            }

            String text(String name) throws Exception {
                return ((android.widget.TextView) shown(name)).getText().toString();
            }

            void type(String name, String text) throws Exception {
                ((android.widget.EditText) shown(name)).setText(text);
            }

            void call(String method, Object... args) throws Exception {
                seen = UnityPlayer.messages.size();
                UnityExample.call(AllInAgent.class, method, args);
            }

            void reply() throws Exception {
                Host.await(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        Host.launchNext();
                        return UnityPlayer.messages.size() > seen;
                    }
                });
                String message = UnityPlayer.messages.get(seen);
                if (message.startsWith("AllInAgent.OnLoginCallback {\"code\":0")) {
                    JSONObject login = new JSONObject(message.substring(message.indexOf('{')));
                    print("name at the stand-in", com.kwai.opensdk.gametoken.GameTokenManager.fetchUserName(game,
                            com.kwai.opensdk.KwaiAPIFactory.getAppId(), login.getString("userId"), login.getString("token")));
                }
            }

            /** Number, Next, then the code the stand-in sent, as read from the SMS. */
            void smsCode(String phone) throws Exception {
                type("phone_num_input_edt", phone);
                shown("phone_num_next_btn").performClick();
                shown("number_input_edt");
                print("code screen", text("send_success_tip_tv") + " | " + text("resend_tv"));
                print("SMS to " + phone, Host.server.smsCode(phone));
            }
        }
        User user = new User();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (com.kwai.opensdk.KwaiAPIFactory.getGameToken() != null) {
            user.call("logout");
            user.reply();
        }

        String phone = "13800000001";
        String shared = "13800000002";
        String line = "13800000003";
        // Real names verified outside the game, so that these logins need no certification step.
        Host.server.verifyRealName(phone, "Li Lei", "110101199001011234");
        String second = Host.server.addAccount(shared);
        Host.server.verifyRealName(shared, "Han Meimei", "110101199202021234");
        Host.server.verifyRealName(line, "Wang Wu", "110101198803031234");
        print("real names verified outside the game", phone + " " + shared + " " + line);

        System.out.println("-- SMS code; a wrong code first");
        user.call("login");
        user.smsCode(phone);
        String code = Host.server.smsCode(phone);
        user.type("number_input_edt", code.equals("000000") ? "111111" : "000000");
        final String error = game.getString(game.getResources().getIdentifier("kwai_opensdk_please_sms_verify_error",
                "string", game.getPackageName()));
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return org.robolectric.shadows.ShadowToast.showedToast(error);
            }
        });
        print("wrong code, toast", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        print("wrong code, code field", "\"" + user.text("number_input_edt") + "\"");
        print("wrong code, Unity messages", UnityPlayer.messages.size() - user.seen);
        user.type("number_input_edt", code);
        print("authorization page redirects to", Host.browse(game));
        user.reply();
        user.call("logout");
        user.reply();

        System.out.println("-- several accounts on one phone");
        user.call("login");
        user.smsCode(shared);
        user.type("number_input_edt", Host.server.smsCode(shared));
        android.view.ViewGroup users = (android.view.ViewGroup) user.shown("user_icons");
        android.view.View pick = null;
        StringBuilder offered = new StringBuilder();
        for (int i = 0; i < users.getChildCount(); i++) {
            android.widget.TextView name = users.getChildAt(i).findViewById(
                    game.getResources().getIdentifier("user_name", "id", game.getPackageName()));
            offered.append(" ").append(name.getText());
            pick = ("User" + second).equals(name.getText().toString()) ? users.getChildAt(i) : pick;
        }
        print("accounts offered", offered.toString().trim() + "; the user picks User" + second);
        pick.performClick();
        Host.browse(game);
        user.reply();
        user.call("logout");
        user.reply();

        System.out.println("-- carrier one-tap");
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("46000");
        shadowOf(tm).setLine1Number(line);
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        print("SIM", "operator 46000, line " + line + "; phone permission not granted yet");
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ConfigSyncTask.getCommunicationOperator() != null;
            }
        });
        print("one-tap carriers in the options", ConfigSyncTask.getCommunicationOperator().names());
        user.call("login");
        final Activity[] asker = new Activity[1];
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                asker[0] = Host.launchNext();
                return asker[0] != null;
            }
        });
        ShadowActivity.PermissionsRequest asked = Host.answerPermissions(asker[0], true);
        print(asker[0].getClass().getSimpleName() + " asked", Arrays.toString(asked.requestedPermissions) + ", granted");
        print("one-tap panel", user.text("phone_num") + " [" + user.text("phone_quick_login_btn") + "]");
        user.view("phone_quick_login_btn").performClick();
        Host.browse(game);
        user.reply();
    }

    /** S3, S6, U2 bindAccount: binding a guest, live and watch-live. */
    private void bindAndLive() throws Exception {
        System.out.println("== AllInAgent: bind a guest account");
        // The user's part on the SDK's screens, and the wait for the next answer to Unity or to the game.
        final java.util.List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
        class User {
            private int seen;

            android.view.View shown(final String name) throws Exception {
                final int id = game.getResources().getIdentifier(name, "id", game.getPackageName());
                Host.await(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        android.view.View view = game.getWindow().getDecorView().findViewById(id);
                        return view != null && view.isShown();
                    }
                });
                return game.getWindow().getDecorView().findViewById(id);
            }

            /** Which routes the screen on top offers. */
            String routes() throws Exception {
                shown("close_btn");
                StringBuilder routes = new StringBuilder();
                for (String name : new String[]{"phone_num_input_edt", "phone_quick_login_btn", "kwai_login_btn",
                        "kwai_bottom_tv", "phone_num_bottom_tv"}) {
                    android.view.View view = game.getWindow().getDecorView().findViewById(
                            game.getResources().getIdentifier(name, "id", game.getPackageName()));
                    routes.append(view != null && view.isShown() ? " " + name : "");
                }
                return routes.toString().trim();
            }

            /** From now on, waits for the next answer. */
            void mark() {
                seen = UnityPlayer.messages.size() + heard.size();
            }

            void call(String method, Object... args) throws Exception {
                mark();
                UnityExample.call(AllInAgent.class, method, args);
            }

            void reply() throws Exception {
                Host.await(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        Host.launchNext();
                        return UnityPlayer.messages.size() + heard.size() > seen;
                    }
                });
            }

            /** Number, Next, the code the stand-in sent, as read from the SMS; then the authorization page. */
            void smsCode(String phone) throws Exception {
                ((android.widget.EditText) shown("phone_num_input_edt")).setText(phone);
                shown("phone_num_next_btn").performClick();
                shown("number_input_edt");
                ((android.widget.EditText) shown("number_input_edt")).setText(Host.server.smsCode(phone));
                Host.browse(game);
            }
        }
        User user = new User();
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("");
        user.call(com.kwai.opensdk.KwaiAPIFactory.getGameToken() == null ? "guestLogin" : "switchAccountLogin",
                com.kwai.opensdk.KwaiAPIFactory.getGameToken() == null ? new Object[0] : new Object[]{true});
        user.reply();
        String phone = "13800000011";
        Host.server.verifyRealName(phone, "Zhao Liu", "110101199104041234");
        print("real name verified outside the game", phone);
        user.call("bindAccount");
        print("bind screen offers (no one-tap SIM, no partner app)", user.routes());
        user.smsCode(phone);
        user.reply();
        user.call("getUserInfo");
        user.reply();
        System.out.println("-- a new guest closes the bind screen");
        user.call("switchAccountLogin", true);
        user.reply();
        user.call("bindAccount");
        user.shown("close_btn").performClick();
        user.reply();

        System.out.println("== IKwaiAPI: live and watch-live (the game's own calls)");
        com.kwai.opensdk.IKwaiAPI api = com.kwai.opensdk.KwaiAPIFactory.createKwaiAPI();
        class Listener implements com.kwai.opensdk.ILiveListener, com.kwai.opensdk.IWatchLiveListener {
            private final String name;
            private com.kwai.opensdk.live.LiveInfo last;

            Listener(String name) {
                this.name = name;
            }

            @Override
            public void onSuccess(com.kwai.opensdk.live.LiveInfo info) {
                last = info;
                heard.add(name);
                print(name + ".onSuccess", "uid " + info.getUserId() + ", name " + info.getUserName() + ", service token "
                        + info.getServiceToken().substring(0, 8) + "…");
            }

            @Override
            public void onFail(int code, String msg) {
                heard.add(name);
                print(name + ".onFail", code + " " + msg);
            }
        }
        Listener live = new Listener("ILiveListener");
        Listener watch = new Listener("IWatchLiveListener");
        api.registerLiveListener(live);
        api.registerWatchLiveListener(watch);
        com.kwai.opensdk.common.data.GameToken player = com.kwai.opensdk.KwaiAPIFactory.getGameToken();
        print("game id, token", player.getGameId() + ", " + player.getGameToken());

        System.out.println("-- requestLive, not granted yet: the live screen asks; the user grants with a phone account");
        user.mark();
        api.requestLive(game, player.getGameToken(), player.getGameId());
        print("live screen offers", user.routes());
        user.smsCode("13800000021");
        user.reply();
        System.out.println("-- requestLive again, granted");
        user.mark();
        api.requestLive(game, player.getGameToken(), player.getGameId());
        user.reply();
        System.out.println("-- requestLive with an empty game token");
        user.mark();
        api.requestLive(game, "", player.getGameId());
        user.reply();
        System.out.println("-- changeLiveUser: another phone account takes the grant");
        user.mark();
        api.changeLiveUser(game, player.getGameId(), player.getGameToken());
        user.smsCode("13800000022");
        user.reply();

        System.out.println("-- requestWatchLive, not granted yet, then granted; and with an empty game token");
        // Its third argument (named extraJson) is what GameWatchLiveRequest sends as the game token.
        user.mark();
        api.requestWatchLive(game, player.getGameId(), player.getGameToken());
        user.smsCode("13800000023");
        user.reply();
        user.mark();
        api.requestWatchLive(game, player.getGameId(), player.getGameToken());
        user.reply();
        user.mark();
        api.requestWatchLive(game, player.getGameId(), "");
        user.reply();
        com.kwai.opensdk.live.LiveInfo refreshed = api.refreshWatchLive(game, "stream-1", watch.last.getServiceToken(), "{}");
        print("refreshWatchLive", refreshed.getResultCode() + ", uid " + refreshed.getUserId());
        print("refreshWatchLive, empty token", api.refreshWatchLive(game, "stream-1", "", "{}").getResultCode());
        api.unRegisterLiveListener(live);
        api.unRegisterWatchLiveListener(watch);
    }

    /** S4: real-name certification and anti-addiction. */
    private void certification() throws Exception {
        System.out.println("== real-name certification");
        final Class<?> agent = AllInAgent.class;
        // Holds until Unity gets its next message; the activities that the SDK starts meanwhile are launched.
        final java.util.List<String> unity = new java.util.ArrayList<>();
        final Callable<Boolean> reply = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Host.launchNext();
                synchronized (UnityPlayer.messages) {
                    unity.addAll(UnityPlayer.messages);
                    UnityPlayer.messages.clear();
                }
                return !unity.isEmpty();
            }
        };
        // The game's part, which Unity does not reach: the plugin layer's real-name calls.
        final java.util.List<String> answers = new java.util.ArrayList<>();
        final com.kwai.opensdk.allin.client.listener.AllInRealNameListener realName =
                new com.kwai.opensdk.allin.client.listener.AllInRealNameListener() {
            @Override
            public void onSuccess() {
                answers.add("onSuccess");
            }

            @Override
            public void onQueryResult(String json) {
                answers.add("onQueryResult " + json);
            }

            @Override
            public void onError(int code, String msg) {
                answers.add("onError " + code + " " + msg);
            }
        };
        final Callable<Boolean> answered = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !answers.isEmpty();
            }
        };
        // A view of the SDK's screens by its id name, waiting until it is shown when asked to.
        class Screen {
            android.view.View view(String name, boolean await) throws Exception {
                final int id = game.getResources().getIdentifier(name, "id", game.getPackageName());
                if (await) {
                    Host.await(new Callable<Boolean>() {
                        @Override
                        public Boolean call() {
                            Host.launchNext();
                            android.view.View view = game.getWindow().getDecorView().findViewById(id);
                            return view != null && view.isShown();
                        }
                    });
                }
                return game.getWindow().getDecorView().findViewById(id);
            }
        }
        Screen screen = new Screen();
        com.kwai.opensdk.allin.internal.plugins.UserPlugin user = com.kwai.opensdk.allin.internal.plugins.UserPlugin.getInstance();
        unity.clear();
        call(agent, "logout");
        Host.await(reply);
        user.realNameRegister(realName);
        Host.await(answered);
        print("realNameRegister, logged out", answers.remove(0));

        // An account logs in through the partner app; the SDK asks for its real name before the login ends.
        Host.installPartnerApp();
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        call(agent, "login");
        if (shadowOf(game).getLastRequestedPermission() != asked) {
            Host.answerPermissions(game, true);
        }
        screen.view("kwai_login_btn", true).performClick();
        print("partner app answered", Host.partnerAppAgrees("13800000042"));
        screen.view("real_name_edt", true);
        print("certification form shows", "real_name_edt=" + screen.view("real_name_edt", false).isShown()
                + " id_number_edt=" + screen.view("id_number_edt", false).isShown() + " submit_btn=" + screen.view("submit_btn", false).isShown());
        ((android.widget.TextView) screen.view("id_number_edt", false)).setText("110101199001011234");
        screen.view("submit_btn", false).performClick();
        final String refused = com.kwai.opensdk.common.util.ResourceManager.getString(game, "kwai_certification_error_no_param");
        // Toasts queue up at least 3 s apart: the welcome toasts of the earlier logins come first.
        for (int i = 0; i < 40 && !refused.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        }
        print("submit with an empty name: the form says", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        print("Unity messages meanwhile", Unity.takeMessages());
        ((android.widget.TextView) screen.view("real_name_edt", false)).setText("Zhang San");
        screen.view("submit_btn", false).performClick();
        unity.clear();
        Host.await(reply);
        print("certification form still shown", screen.view("real_name_edt", false) != null && screen.view("real_name_edt", false).isShown());
        unity.clear();
        call(agent, "getUserInfo");
        Host.await(reply);

        user.realNameRegister(realName);
        Host.await(answered);
        print("realNameRegister, certified account", answers.remove(0));
        user.queryAntiAddiction(realName);
        Host.await(answered);
        print("queryAntiAddiction", answers.remove(0));

        unity.clear();
        call(agent, "switchAccountLogin", true);
        Host.await(reply);
        String guest = new JSONObject(unity.get(0).substring(unity.get(0).indexOf(' ') + 1)).getString("userId");
        user.realNameRegister(realName);
        Host.await(answered);
        print("realNameRegister, guest", answers.remove(0));

        System.out.println("== anti-addiction");
        com.kwai.opensdk.allin.internal.overlay.AntiAddictionHostingManager.setDelegate(
                new com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate() {
            @Override
            public void didAddictInfoUpdate(com.kwai.opensdk.allin.client.model.AntiAddictInfo info) {
                print("AllInAntiAddictDelegate.didAddictInfoUpdate", "status " + info.getStatus() + " \"" + info.getMessage() + "\"");
            }

            @Override
            public boolean isGaming() {
                return false;
            }

            @Override
            public void forceLogout() {
                print("AllInAntiAddictDelegate.forceLogout", "the game logs the player out");
            }
        });
        // The guest's play time for today runs out; the user leaves the game and comes back.
        Host.server.setPlayTimeLeft(guest, 0);
        Host.gameController.pause().stop();
        Host.gameController.restart().resume();
        android.view.View ok = screen.view("tv_dialog_ok", true);
        print("tip shows", ((android.widget.TextView) screen.view("tv_dialog_title", false)).getText() + " | "
                + ((android.widget.TextView) screen.view("tv_dialog_message", false)).getText() + " | button "
                + ((android.widget.TextView) ok).getText());
        ok.performClick();
        print("tip shown after the tap", screen.view("tv_dialog_ok", false) != null);
    }

    /** P1-P3: pay, stand-alone pay, cash. */
    private void pay() throws Exception {
        System.out.println("== pay: a logged-in guest pays (the game's own Java part; billing answers unpaid)");
        if (android.text.TextUtils.isEmpty(com.kwai.opensdk.allin.client.AllInSDKClient.getGameId())) {
            call(AllInAgent.class, "guestLogin");
            if (game.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Host.answerPermissions(game, true);
            }
            Host.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    Host.launchNext();
                    return !android.text.TextUtils.isEmpty(com.kwai.opensdk.allin.client.AllInSDKClient.getGameId());
                }
            });
        }
        print("logged in as", com.kwai.opensdk.allin.client.AllInSDKClient.getGameId());
        // The game's listeners: each prints what it hears.
        class Listener implements com.kwai.opensdk.allin.client.listener.AllInPayListener,
                com.kwai.opensdk.standalone.PayListener, com.kwai.opensdk.allin.client.listener.AllInCashListener,
                Callable<Boolean> {
            String name;
            int heard;

            Listener as(String name) {
                this.name = name;
                heard = 0;
                return this;
            }

            public void finish(com.kwai.opensdk.allin.client.model.PayResultModel result) {
                print(name + ".finish", result.getExtension());
                heard++;
            }

            public void onError(int code, String msg) {
                print(name + ".onError", code + " " + msg);
                heard++;
            }

            public void onCashSuccess(String result) {
                print(name + ".onCashSuccess", result);
                heard++;
            }

            public void onCashFailure(int code, String msg) {
                print(name + ".onCashFailure", code + " " + msg);
                heard++;
            }

            public void onCashCancel(String result) {
                print(name + ".onCashCancel", result);
                heard++;
            }

            @Override
            public Boolean call() {
                Intent page = shadowOf(game.getApplication()).peekNextStartedActivity();
                if (page != null && page.getComponent() != null) {
                    print("page opened", page.getComponent().getShortClassName());
                }
                Host.launchNext();
                return heard > 0;
            }
        }
        Listener listener = new Listener();

        com.kwai.opensdk.allin.client.model.PayModel gems = new com.kwai.opensdk.allin.client.model.PayModel();
        gems.setAppID(DataUtil.getAppId());
        gems.setChannel(DataUtil.getChannel());
        gems.setRoleId("r1");
        gems.setRoleName("Hero");
        gems.setRoleLevel("12");
        gems.setServerId("s1");
        gems.setServerName("East");
        gems.setProductId("gem_60");
        gems.setProductName("60 gems");
        gems.setProductDesc("A bag of gems");
        gems.setPrice(600);
        gems.setCoinName("CNY");
        gems.setPayNotifyUrl("https://game.example/notify");
        gems.setUserIp("10.0.0.8");
        gems.setExtension("{\"level\":12}");
        gems.setSign("signed-by-the-game-server");
        com.kwai.opensdk.allin.client.AllInSDKClient.pay(gems, listener.as("AllInPayListener"));
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(game.getApplication()).peekNextStartedActivity() != null;
            }
        });
        for (Map.Entry<String, Map<String, String>> order : Host.server.orders().entrySet()) {
            print("order at the stand-in", order.getKey() + " " + order.getValue().get("product_id") + " money "
                    + order.getValue().get("money") + " game_id " + order.getValue().get("game_id"));
        }
        Host.await(listener);

        System.out.println("-- PayManager.pay: no key, then a key pair that the example makes");
        com.kwai.opensdk.standalone.PayInfo info = new com.kwai.opensdk.standalone.PayInfo();
        info.setRoleId("r1");
        info.setRoleName("Hero");
        info.setRoleLevel("12");
        info.setServerId("s1");
        info.setServerName("East");
        info.setProductId("gem_60");
        info.setProductName("60 gems");
        info.setProductDesc("A bag of gems");
        info.setPrice(600);
        info.setCoinName("CNY");
        info.setUserId("player-42");
        com.kwai.opensdk.standalone.PayManager.pay(null, info, listener.as("PayListener"));
        Host.await(listener);
        java.security.PrivateKey key = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        com.kwai.opensdk.standalone.PayManager.pay(android.util.Base64.encodeToString(key.getEncoded(),
                android.util.Base64.DEFAULT), info, listener.as("PayListener"));
        Host.await(listener);

        System.out.println("-- cash");
        com.kwai.opensdk.allin.internal.plugins.PayPlugin.getInstance().cash(game, "coin_10", 1,
                listener.as("AllInCashListener"));
        Host.await(listener);
    }

    /** W1-W3, U6, S5: web pages, feedback, user centre, float ball. */
    private void web() throws Exception {
        System.out.println("== Web pages");
        // The game's listener of its web views (an Android game's part).
        final com.kwai.opensdk.allin.client.listener.AllInWebViewListener listener =
                new com.kwai.opensdk.allin.client.listener.AllInWebViewListener() {
            public void didStartLoad(com.kwai.opensdk.allin.client.AllInWebViewClient c) {
                print("game heard", "didStartLoad");
            }

            public void didFinishLoad(com.kwai.opensdk.allin.client.AllInWebViewClient c) {
                print("game heard", "didFinishLoad");
            }

            public void didClickWebViewShareOption(com.kwai.opensdk.allin.client.AllInWebViewClient c,
                    com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption option) {
                print("game heard", "didClickWebViewShareOption " + option);
            }

            public boolean shouldDenyRequest(com.kwai.opensdk.allin.client.AllInWebViewClient c, String url) {
                return false;
            }

            public void onResult(String result) {
                print("game heard", "onResult " + result);
            }
        };
        // The page's part: it navigates to a URL, and the WebView asks its client first.
        class Page {
            boolean navigate(final android.webkit.WebView web, final String url) throws Exception {
                boolean taken = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                        new android.webkit.WebResourceRequest() {
                            public android.net.Uri getUrl() {
                                return android.net.Uri.parse(url);
                            }

                            public boolean isForMainFrame() {
                                return true;
                            }

                            public boolean isRedirect() {
                                return false;
                            }

                            public boolean hasGesture() {
                                return true;
                            }

                            public String getMethod() {
                                return "GET";
                            }

                            public java.util.Map<String, String> getRequestHeaders() {
                                return java.util.Collections.emptyMap();
                            }
                        });
                Host.settle(20);
                print("page navigates to " + url, "handled=" + taken + ", page gets "
                        + (taken ? shadowOf(web).getLastEvaluatedJavascript() : "nothing"));
                return taken;
            }

            android.view.View find(android.view.View root, String id) {
                return root.findViewById(root.getResources().getIdentifier(id, "id", game.getPackageName()));
            }
        }
        Page page = new Page();
        // A page under a domain that the SDK's bridge allows (the WebView fetches nothing here).
        String allowed = "https://h5.kuaishou.com/event";

        // W1: full screen, with two share options.
        com.kwai.opensdk.allin.client.AllInWebViewClient client = new com.kwai.opensdk.allin.client.AllInWebViewClient();
        client.activity = game;
        client.config = new com.kwai.opensdk.allin.client.model.AllInWebViewConfig();
        client.config.shareValue = com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption.KWAI.getValue()
                | com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption.WECHAT.getValue();
        client.webViewListener = listener;
        client.bridgeMap = java.util.Collections.singletonMap("GameBridge", listener);
        com.kwai.opensdk.allin.internal.manager.WebViewManager full =
                new com.kwai.opensdk.allin.internal.manager.WebViewManager(client);
        full.openUrl(allowed);
        Activity fullPage = Host.launchNext();
        print("openUrl full screen", fullPage.getClass().getSimpleName() + " showing "
                + full.getView().getClass().getSimpleName() + " at " + full.getCurrentUrl());
        android.webkit.WebView web = ((com.kwai.opensdk.allin.internal.view.webpage.BaseWebView) full.getView()).getWebView();
        shadowOf(web).getWebViewClient().onPageStarted(web, allowed, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, allowed);
        full.evaluateScript("getScore", new org.json.JSONObject().put("level", 3),
                new com.kwai.opensdk.allin.client.listener.AllInWebViewJSBridgeCallListener() {
                    public void onResult(String result) {
                        print("evaluateScript answer", result);
                    }
                });
        Host.settle(20);
        print("page runs", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
        page.find(full.getView(), "share_title_bar_iv").performClick();
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.ViewGroup options = (android.view.ViewGroup) page.find(sheet.getWindow().getDecorView(), "share_content");
        android.view.ViewGroup wechat = (android.view.ViewGroup) ((android.view.ViewGroup) options.getChildAt(1)).getChildAt(0);
        print("share sheet", options.getChildCount() + " options; the player taps "
                + ((android.widget.TextView) wechat.getChildAt(1)).getText());
        wechat.performClick();

        // W2: the page calls the bridge: the game's JS interface, three handlers, and a refused page.
        Object gameBridge = shadowOf(web).getJavascriptInterface("GameBridge");
        gameBridge.getClass().getMethod("call", String.class).invoke(gameBridge, "{\"item\":7}");
        Host.settle(20);
        print("cookies for the page", android.webkit.CookieManager.getInstance().getCookie(allowed));
        page.navigate(web, "jsbridge://toast/show?text=Hello&callback=onToast");
        print("toast", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        page.navigate(web, "jsbridge://clipboard/copy?text=CODE-123&callback=onCopy");
        page.navigate(web, "jsbridge://systeminfo/get?callback=onInfo");
        page.find(full.getView(), "backgame").performClick();
        print("back to game", "page finishing=" + fullPage.isFinishing());

        // W1: as a window over the game, from a domain the bridge does not allow.
        client = new com.kwai.opensdk.allin.client.AllInWebViewClient();
        client.activity = game;
        client.config = new com.kwai.opensdk.allin.client.model.AllInWebViewConfig();
        client.config.windowStyle = com.kwai.opensdk.allin.client.enums.AllInWebViewWindowStyle.FloatWindow;
        client.webViewListener = listener;
        com.kwai.opensdk.allin.internal.manager.WebViewManager window =
                new com.kwai.opensdk.allin.internal.manager.WebViewManager(client);
        window.openUrl("https://other.example.com/event");
        print("openUrl window", window.getView().getClass().getSimpleName() + " in the game's content="
                + (window.getView().getParent() == game.findViewById(android.R.id.content)) + " at " + window.getCurrentUrl());
        web = ((com.kwai.opensdk.allin.internal.view.webpage.BaseWebView) window.getView()).getWebView();
        shadowOf(web).getWebViewClient().onPageFinished(web, window.getCurrentUrl());
        page.navigate(web, "jsbridge://clipboard/copy?text=stolen&callback=onCopy");
        print("clipboard", call(UtilAgent.class, "getTextFromClipboard"));
        window.close();
        Host.settle(20);
        print("window closed", "url now \"" + window.getCurrentUrl() + "\"");

        // U6, W3: feedback through Unity; the stand-in holds a reply the player has not read.
        Host.server.setFeedbackHasNew(true);
        final int sent = UnityPlayer.messages.size();
        call(com.kwai.game.allinplugin.AllInAgent.class, "initFeedback", "player-1");
        Host.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return UnityPlayer.messages.size() > sent;
            }
        });
        print("showFeedbackPage", call(com.kwai.game.allinplugin.AllInAgent.class, "showFeedbackPage"));
        Activity feedback = Host.launchNext();
        android.view.View feedbackView = ((android.view.ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        print("feedback page", feedback.getClass().getSimpleName() + " showing " + feedbackView.getClass().getSimpleName()
                + " at " + shadowOf((android.webkit.WebView) page.find(feedbackView, "webview")).getLastLoadedUrl());

        // S5: the user centre and the float ball (an Android game's calls; Unity does not reach them).
        System.out.println("== User centre and float ball");
        com.kwai.opensdk.IKwaiAPI api = com.kwai.opensdk.KwaiAPIFactory.createKwaiAPI();
        final int before = UnityPlayer.messages.size();
        java.util.concurrent.Callable<Boolean> answered = new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                Host.launchNext();
                return UnityPlayer.messages.size() > before;
            }
        };
        if (com.kwai.opensdk.KwaiAPIFactory.getGameToken() != null) {
            call(com.kwai.game.allinplugin.AllInAgent.class, "logout");
            Host.await(answered);
        }
        api.showUserCenter(game);
        print("showUserCenter, nobody logged in", "started " + shadowOf(game.getApplication()).getNextStartedActivity());
        print("showFloatView, nobody logged in", api.showFloatView(game));
        shadowOf(game.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final int loggedIn = UnityPlayer.messages.size();
        call(com.kwai.game.allinplugin.AllInAgent.class, "guestLogin");
        Host.await(new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                Host.launchNext();
                return UnityPlayer.messages.size() > loggedIn;
            }
        });
        api.showUserCenter(game);
        Activity centre = Host.launchNext();
        print("showUserCenter", centre.getClass().getSimpleName() + " titled \""
                + ((android.widget.TextView) page.find(centre.getWindow().getDecorView(), "title_tv")).getText() + "\" at "
                + shadowOf((android.webkit.WebView) page.find(centre.getWindow().getDecorView(), "webview")).getLastLoadedUrl());
        com.kwai.opensdk.allin.internal.plugins.UserPlugin.getInstance().showAccountCenter(game);
        Host.settle(20);
        print("UserPlugin.showAccountCenter", "started " + shadowOf(game.getApplication()).getNextStartedActivity()
                .getStringExtra(com.kwai.opensdk.common.KwaiWebViewActivity.EXTRA_URL));
        print("UserPlugin.reportExtraData", "the built-in plugin's answer goes to the login listener:");
        com.kwai.opensdk.allin.internal.plugins.UserPlugin.getInstance().reportExtraData(
                new com.kwai.opensdk.allin.client.model.ReportModel());
        Host.settle(50);

        com.kwai.opensdk.allin.internal.plugins.UserPlugin.getInstance().showFloat(game);
        Host.settle(20);
        com.kwai.opensdk.view.FloatViewWindow ball = com.kwai.opensdk.view.FloatViewWindow.getInstance(game);
        android.view.View finger = ball.getContentView().getRootView();
        android.view.WindowManager.LayoutParams at = (android.view.WindowManager.LayoutParams) finger.getLayoutParams();
        print("UserPlugin.showFloat", "ball showing=" + ball.isShowing() + " at " + at.x + "," + at.y);
        long now = android.os.SystemClock.uptimeMillis();
        finger.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 40, 0));
        finger.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP, 10, 40, 0));
        print("the player taps the ball", "started " + shadowOf(game.getApplication()).getNextStartedActivity()
                .getStringExtra(com.kwai.opensdk.common.KwaiWebViewActivity.EXTRA_URL));
        finger.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 40, 0));
        Thread.sleep(150);
        finger.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_MOVE, 160, 300, 0));
        Host.settle(20);
        android.view.View trash = page.find(game.getWindow().getDecorView(), "close_iv");
        int[] spot = new int[2];
        trash.getLocationOnScreen(spot);
        print("the player drags it", "ball at " + at.x + "," + at.y + ", trash shown at " + spot[0] + "," + spot[1]);
        finger.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_UP,
                spot[0] + trash.getWidth() / 2, spot[1] + trash.getHeight() / 2, 0));
        print("and drops it on the trash", "ball showing=" + ball.isShowing() + ", showFloatView now " + api.showFloatView(game));
    }

    /** U10: LocationAgent. */
    private void location() throws Exception {
        System.out.println("== LocationAgent");
        Class<?> agent = LocationAgent.class;
        String[] permission = {Manifest.permission.ACCESS_COARSE_LOCATION};
        ShadowLocationManager device = shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE));
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location position = new Location(LocationManager.NETWORK_PROVIDER);
        position.setLatitude(39.9042);
        position.setLongitude(116.4074);
        position.setTime(System.currentTimeMillis());
        device.simulateLocation(position);
        print("device position", position.getLatitude() + "," + position.getLongitude());
        Callable<Boolean> answered = new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Unity.takeMessages().isEmpty();
            }
        };
        Unity.takeMessages();
        call(agent, "initLocation", "any key");

        shadowOf(game.getApplication()).grantPermissions(permission);
        System.out.println("-- startLocation, permission held");
        call(agent, "startLocation");
        Host.await(answered);

        System.out.println("-- startLocation, location off: no position");
        device.setLocationEnabled(false);
        call(agent, "startLocation");
        Host.await(answered);
        device.setLocationEnabled(true);

        System.out.println("-- startLocation, permission not held: denied, then asked again and granted");
        shadowOf(game.getApplication()).denyPermissions(permission);
        call(agent, "startLocation");
        ShadowActivity.PermissionsRequest request = Host.answerPermissions(game, false);
        print("asked", Arrays.toString(request.requestedPermissions) + " code " + request.requestCode + ", denied");
        Host.settle(3000);
        print("callbacks in 3 s", Unity.takeMessages());
        call(agent, "startLocation");
        request = Host.answerPermissions(game, true);
        print("asked", Arrays.toString(request.requestedPermissions) + " code " + request.requestCode + ", granted");
        Host.await(answered);
    }

    /** Calls a static plugin method by name, private ones too, the way Unity's AndroidJavaClass does. */
    static Object call(Class<?> plugin, String name, Object... args) throws Exception {
        for (Method m : plugin.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(plugin.getName() + "." + name);
    }

    static void print(String what, Object value) {
        System.out.println(what + " -> " + value);
    }
}
