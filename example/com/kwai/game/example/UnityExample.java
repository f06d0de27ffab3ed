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
                return ABConfigClient.getInstance().getValue("ab_group") != null;
            }
        });
        print("ABConfigClient ab_group", ABConfigClient.getInstance().getValue("ab_group"));
        print("ABConfigClient ab_task_enable", ABConfigClient.getInstance().getValue("ab_task_enable"));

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
    }

    /** S3, S6, U2 bindAccount: binding a guest, live and watch-live. */
    private void bindAndLive() throws Exception {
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
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return refused.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        });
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
    }

    /** W1-W3, U6, S5: web pages, feedback, user centre, float ball. */
    private void web() throws Exception {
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
