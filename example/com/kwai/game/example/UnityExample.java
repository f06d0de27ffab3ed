/*
 * Walks the plugin entry points, and the SDK features around them, in one JUnit run under
 * Robolectric, printing each result. run calls the steps in a fixed order over one app, one
 * Host.server and one SDK state, so each step starts from what the previous one left. Init in
 * start comes before the background work, the login state that one step leaves decides whether the
 * next logs out or switches accounts, and permissions granted earlier stay granted. Plugin methods
 * are called by name through Unity.call, answers to Unity are awaited with Unity.next, and plain
 * Java calls do the game's part where Unity does not reach.
 */
package com.kwai.game.example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.kwai.game.Unity;
import com.kwai.game.allinplugin.AllInAgent;
import com.kwai.game.allinplugin.AllInSchemeClientExt;
import com.kwai.game.locationplugin.LocationAgent;
import com.kwai.game.utilplugin.UtilAgent;
import com.kwai.opensdk.Heard;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.allin.client.ABConfigClient;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.client.enums.AllInWebViewWindowStyle;
import com.kwai.opensdk.allin.client.enums.DownloadResourceType;
import com.kwai.opensdk.allin.client.enums.DownloadStatusType;
import com.kwai.opensdk.allin.client.listener.AllInSchemeListener;
import com.kwai.opensdk.allin.client.model.AdConfig;
import com.kwai.opensdk.allin.client.model.AllInWebViewConfig;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.kwai.opensdk.allin.internal.manager.ActivityLifeCycleManager;
import com.kwai.opensdk.allin.internal.manager.WebViewManager;
import com.kwai.opensdk.allin.internal.overlay.AntiAddictionHostingManager;
import com.kwai.opensdk.allin.internal.plugins.Buyer;
import com.kwai.opensdk.allin.internal.plugins.PayPlugin;
import com.kwai.opensdk.allin.internal.plugins.UserPlugin;
import com.kwai.opensdk.allin.internal.task.ABConfigTask;
import com.kwai.opensdk.allin.internal.task.CdnDownloadTask;
import com.kwai.opensdk.allin.internal.task.ConfigSyncTask;
import com.kwai.opensdk.allin.internal.task.DelayedForegroundTask;
import com.kwai.opensdk.allin.internal.utils.DataUtil;
import com.kwai.opensdk.allin.internal.view.webpage.BaseWebView;
import com.kwai.opensdk.common.KwaiWebViewActivity;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.standalone.PayManager;
import com.kwai.opensdk.view.FloatViewWindow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static com.kwai.game.Unity.call;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part, and no more: a plain game Activity becomes UnityPlayer.currentActivity, the
 * plugin methods are called by name as Unity calls them, and what comes back is printed (return values
 * here, UnitySendMessage lines from the Unity stand-in). For the SDK's features that Unity does not reach,
 * a short caller does the game's part. Host does the device's and the host app's part.
 * Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Set once in run and read by every step.
     */
    private Activity game;
    private Application app;

    @Test
    public void run() throws Exception {
        game = Host.start();
        app = game.getApplication();
        // The user has let the game use the storage, which the SDK asks for before a login.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The order below is part of the run: later steps rely on the init, login and permission
        // state that the earlier ones leave.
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

    /** UtilAgent. */
    private void utilities() throws Exception {
        System.out.println("== UtilAgent");
        Class<?> util = UtilAgent.class;
        call(util, "copyTextToClipboard", "hello from Unity");
        print("getTextFromClipboard", call(util, "getTextFromClipboard"));
        print("getVersionCode", call(util, "getVersionCode"));
        print("getSystemVersion", call(util, "getSystemVersion"));
        print("getApiLevel", call(util, "getApiLevel"));
        print("getAppName", call(util, "getAppName", game));
        // A small file of eight bytes in the cache folder gives saveImageToGallery something to
        // copy.
        File image = new File(game.getCacheDir(), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        }
        call(util, "saveImageToGallery", image.getPath());
        // The copy is looked for in a subfolder of the public Pictures folder named by getAppName;
        // exists= shows whether the call put it there.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                call(util, "getAppName", game) + "/screenshot.png");
        print("gallery copy", copy.getPath() + " exists=" + copy.exists());
        // Called with an empty path; the run goes on after it, so no exception reaches this point.
        call(util, "saveImageToGallery", "");
        call(util, "jumpToSetting");
        // The intent that jumpToSetting started is taken off the queue and its action and data
        // printed.
        Intent settings = shadowOf(app).getNextStartedActivity();
        print("jumpToSetting", settings.getAction() + " " + settings.getData());
    }

    /** Init and the AllInAgent calls that need no server answer. */
    private void start() throws Exception {
        System.out.println("== AllInAgent: init");
        // A harmless mistake that init checks: the developer config without its kwai_app_id.
        String appId = (String) GlobalData.getProperties().remove("kwai_app_id");
        ask("init", true, "");
        GlobalData.getProperties().setProperty("kwai_app_id", appId);
        // The second init runs with the full config, and the rest of the run builds on it.
        ask("init", true, "");

        System.out.println("== AllInAgent: game identity, events, log");
        call(AllInAgent.class, "setUserId", "player-42");
        call(AllInAgent.class, "reportTaskEvent", "level_up", "{\"level\":3,\"boss\":true}");
        // Waits until a server event names level_up; await gives up silently after 10 s, and the
        // loop below then prints nothing.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Host.server.events().toString().contains("\"level_up\"");
            }
        });
        // Only the params of level_up events are printed; the other events the SDK sent meanwhile
        // are skipped.
        for (String event : Host.server.events()) {
            if (event.contains("\"level_up\"")) {
                print("stand-in received", new JSONObject(event).getJSONObject("params"));
            }
        }
        call(AllInAgent.class, "printFeedbackLog", "WARN", "boss fight started");
        // The lines under that tag are read from ShadowLog, where Robolectric keeps what was
        // written to android.util.Log.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("All_AllInSDKClient")) {
            print("printFeedbackLog", "priority " + item.type + " " + item.tag + ": " + item.msg);
        }

        System.out.println("== AllInAgent: notifications");
        // Read first as the device starts, then again after notifications are turned off, so the
        // two lines show the change.
        print("checkNotificationLimit", call(AllInAgent.class, "checkNotificationLimit"));
        shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        print("checkNotificationLimit (user turned them off)", call(AllInAgent.class, "checkNotificationLimit"));
        call(AllInAgent.class, "jumpToNotificationSettings");
        Intent settings = shadowOf(app).getNextStartedActivity();
        print("jumpToNotificationSettings", settings.getAction() + " " + settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        System.out.println("== AllInAgent: device and apps");
        print("getDeviceId", call(AllInAgent.class, "getDeviceId"));
        print("getChannel", call(AllInAgent.class, "getChannel"));
        String partner = "com.example.partner";
        // Asked before and after installApp registers the package, so the two lines show the
        // answer change.
        print("checkAppIsExist " + partner, call(AllInAgent.class, "checkAppIsExist", partner));
        Host.installApp(partner, "partner");
        print("checkAppIsExist " + partner, call(AllInAgent.class, "checkAppIsExist", partner));
        call(AllInAgent.class, "openAppByPackageName", partner);
        // getNextStartedActivity takes the launch intent off the queue, so the next one read is
        // the link's.
        print("openAppByPackageName", shadowOf(app).getNextStartedActivity().getComponent().flattenToShortString());
        call(AllInAgent.class, "openAppByUrl", "partner://open?from=shop");
        Intent link = shadowOf(app).getNextStartedActivity();
        // resolveActivity finds the partner's activity because installApp gave it a VIEW filter
        // for this scheme.
        print("openAppByUrl", link.getData() + " opens " + game.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        System.out.println("== AllInSchemeClientExt");
        // Registers the link prefix and a listener that prints the parameters, path and host the
        // SDK parsed from a matching link.
        AllInSchemeClientExt.init(Collections.singletonList("shopgame://open"), new AllInSchemeListener() {
            @Override
            public void onResult(Map<String, String> parameters, String path, String schemeHost) {
                print("AllInSchemeListener.onResult", parameters + " " + path + " " + schemeHost);
            }
        });
        // The settle lets the scheme client's posted work run before the host hands over a
        // matching link through onNewIntent, as a game activity's onNewIntent would.
        Host.settle(100);
        // The host's part: its game activity's onNewIntent hands the new intent to the SDK.
        ActivityLifeCycleManager.getInstance().onNewIntent(game,
                new Intent(Intent.ACTION_VIEW, Uri.parse("shopgame://open/room?id=7&from=share")));
    }

    /** What the SDK's own background work fetched and reported. */
    private void background() throws Exception {
        System.out.println("== background work: options, ad/drift, share-back video, CDN reports, activation, A/B, monitor");
        // The wait ends once the live mode is no longer 0, the point at which the synced options
        // are read below.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ConfigSyncTask.getLiveMode() != 0;
            }
        });
        print("ConfigSyncTask.getLiveMode", ConfigSyncTask.getLiveMode());
        AdConfig ad = ConfigSyncTask.getAdConfig();
        // The ad config may be absent, in which case null is printed.
        print("ConfigSyncTask ad config", ad == null ? null : ad.type + " " + ad.types + " " + ad.adDrifts);

        // The share module is in the app: after the sync the SDK downloads the video that the options name.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The path stays empty until the video is saved, so this waits for the download.
                return !DelayedForegroundTask.getLastVideoPath().isEmpty();
            }
        });
        File video = new File(DelayedForegroundTask.getLastVideoPath());
        print("DelayedForegroundTask.getLastVideoPath", video);
        byte[] held = Files.readAllBytes(video.toPath());
        // ISO_8859_1 maps each byte to one char and the regex turns every char outside space to
        // tilde into a dot, so the printout has one char per byte; Arrays.equals then compares the
        // bytes with those served.
        print("the file holds", held.length + " bytes \"" + new String(held, StandardCharsets.ISO_8859_1).replaceAll("[^ -~]", ".")
                + "\", as served: " + Arrays.equals(held, StandInServer.shareBackVideo()));

        // The game's resource loader reports two downloads, each in progress, then at its end.
        String image = "https://cdn.example.com/game/hero.png";
        String sound = "https://cdn.example.com/game/theme.ogg";
        // Each resource is reported first in progress and then at its end; printCdnReport prints
        // the last report the server received for the URL, so it shows the end state.
        CdnDownloadTask.reportDownloadStatus("hero", image, "cdn.example.com", "", DownloadStatusType.DOWNLOADING, "",
                300, DownloadResourceType.IMAGE, 6000000, 8000000, 8000000, 0, "", "", "");
        CdnDownloadTask.reportDownloadStatus("hero", image, "cdn.example.com", "", DownloadStatusType.SUCCESS, "",
                420, DownloadResourceType.IMAGE, 8000000, 8000000, 8000000, 0, "", "", "");
        printCdnReport(image);
        CdnDownloadTask.reportDownloadStatus("theme", sound, "cdn.example.com", "", DownloadStatusType.DOWNLOADING, "",
                100, DownloadResourceType.AUDIO, 1000000, 3000000, 3000000, 0, "", "", "");
        CdnDownloadTask.reportDownloadStatus("theme", sound, "cdn.example.com", "", DownloadStatusType.FAILED,
                "connection reset", 900, DownloadResourceType.AUDIO, 1500000, 3000000, 3000000, 1, "", "", "");
        printCdnReport(sound);
        // Two downloads are still in progress past 5 MB when the game closes; at the next start the SDK reports each.
        String pack = "https://cdn.example.com/packs/raid-pack-v7.zip";
        String intro = "https://cdn.example.com/game/intro.mp4";
        // 6291456 bytes is 6 MiB of a 31457280-byte (30 MiB) pack, and the intro's 5500000 is past
        // 5,000,000 too; neither download gets a closing report here.
        CdnDownloadTask.reportDownloadStatus("raid-pack", pack, "cdn.example.com", "", DownloadStatusType.DOWNLOADING, "",
                700, DownloadResourceType.PACKAGE, 6291456, 31457280, 31457280, 0, "", "", "");
        CdnDownloadTask.reportDownloadStatus("intro", intro, "cdn.example.com", "", DownloadStatusType.DOWNLOADING, "",
                500, DownloadResourceType.VIDEO, 5500000, 9000000, 9000000, 0, "", "", "");
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both names must be in the saved statistic before the second init below plays the
                // next start of the game.
                return DataUtil.getCDNDownloadedStatistic().contains("intro")
                        && DataUtil.getCDNDownloadedStatistic().contains("raid-pack");
            }
        });
        ask("init", true, "");
        printCdnReport(pack);
        printCdnReport(intro);
        // Printed after the reports, so the line shows what the statistic holds once they were
        // sent.
        print("saved after the reports", "\"" + DataUtil.getCDNDownloadedStatistic() + "\"");

        // Activation: the SDK asks for the phone permission; the user grants it, the host hands the answer over.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(game).getLastRequestedPermission() != null;
            }
        });
        // The device id is in place before the grant reaches the SDK.
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("865000000000042");
        // The grant goes through ActivityLifeCycleManager, since the permission was asked for on
        // the game's activity.
        Host.answerPermissions(game, true);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the SDK records that the activation upload has been done.
                return DataUtil.hasUploadIMEI();
            }
        });
        print("activation uploaded", DataUtil.hasUploadIMEI());

        // A/B config: the game turns lookups on; the user leaves the game and comes back.
        ABConfigClient.getInstance().setEnable(true);
        // Lookups are turned on first; the settle between stop and restart gives the background
        // state its turn on the looper before the game comes back.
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

        // The monitor uploads its records five minutes after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.MINUTES);
        // Host.await moves the clock only with real time, so the five minutes are skipped on the
        // main looper first; this wait then gives the upload time to reach the server.
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Host.server.monitorBatches().isEmpty();
            }
        });
        for (String batch : Host.server.monitorBatches()) {
            // Each batch is a JSON object whose monitorInfos array lists the calls, printed as
            // cmd=errorCode pairs.
            JSONArray infos = new JSONObject(batch).getJSONArray("monitorInfos");
            StringBuilder calls = new StringBuilder();
            for (int i = 0; i < infos.length(); i++) {
                calls.append(" ").append(infos.getJSONObject(i).getString("cmd")).append("=").append(infos.getJSONObject(i).get("errorCode"));
            }
            print("monitor batch at the stand-in, " + infos.length() + " calls", calls.toString().trim());
        }
    }

    /** Login, guest login, switch, logout, user info. */
    private void accounts() throws Exception {
        System.out.println("== AllInAgent: accounts");
        // A harmless mistake that the SDK checks: logout before any login.
        ask("logout");
        // The logout before any login is asked just above; Unity.guestLogin then logs a guest in
        // for the getUserInfo and logout that follow.
        Unity.guestLogin();
        ask("getUserInfo");
        ask("logout");
        // login: the panel opens; the user takes its guest route.
        call(AllInAgent.class, "login");
        // The login panel opened just above; Host.view waits for its guest entry to show before
        // tapping it, and Unity.next waits for the login's answer.
        Host.view(game, "tourist_tv").performClick();
        Unity.next();
        // switchAccountLogin with true leaves a switched-in account logged in for the next step.
        ask("switchAccountLogin", true);
        ask("getUserInfo");
    }

    /** SMS code and carrier one-tap login. */
    private void phoneLogin() throws Exception {
        System.out.println("== AllInAgent: phone login (SMS code, carrier one-tap)");
        // Only a logged-in account is logged out, so the login below starts from nobody logged in.
        if (KwaiAPIFactory.getGameToken() != null) {
            ask("logout");
        }
        String phone = "13800000001";
        // The number the SIM reports in the one-tap case; both numbers are verified first.
        String line = "13800000003";
        // Real names verified outside the game, so that these logins need no certification step.
        Host.server.verifyRealName(phone, "Li Lei", "110101199001011234");
        Host.server.verifyRealName(line, "Wang Wu", "110101198803031234");

        System.out.println("-- SMS code; a wrong code first");
        call(AllInAgent.class, "login");
        EditText code = Host.enterPhone(game, phone);
        String sent = Host.server.smsCode(phone);
        // Any code but the sent one is wrong: 111111 when the server sent 000000, otherwise
        // 000000.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        // The wait compares the toasts with the SDK's own error string from its resources.
        final String error = ResourceManager.getString(game, "kwai_opensdk_please_sms_verify_error");
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(error);
            }
        });
        print("wrong code, toast", ShadowToast.getTextOfLatestToast());
        // takeMessages shows what reached Unity while the code was wrong.
        print("wrong code, messages to Unity", Unity.takeMessages());
        // The right code goes into the same field; browse then plays the authorization page, and
        // Unity.next waits for the login's answer.
        code.setText(sent);
        Host.browse(game);
        Unity.next();
        ask("logout");

        System.out.println("-- carrier one-tap, on a SIM of a carrier that the options enable");
        TelephonyManager tm = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator code, the line number and the phone-state permission give the one-tap route
        // a SIM to read; the wait below lasts until the synced config names an operator.
        shadowOf(tm).setSimOperator("46000");
        shadowOf(tm).setLine1Number(line);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ConfigSyncTask.getCommunicationOperator() != null;
            }
        });
        call(AllInAgent.class, "login");
        TextView oneTap = (TextView) Host.view(game, "phone_quick_login_btn");
        // The number the panel shows and the button's text are printed before the tap.
        print("one-tap panel", ((TextView) Host.view(game, "phone_num")).getText() + " [" + oneTap.getText() + "]");
        oneTap.performClick();
        Host.browse(game);
        Unity.next();
    }

    /** bindAccount: binding a guest, live and watch-live. */
    private void bindAndLive() throws Exception {
        System.out.println("== AllInAgent: bind a guest account");
        // No one-tap SIM: the bind screen offers the SMS route.
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("");
        // The SIM operator was emptied above, so the bind screen has no one-tap route; newGuest
        // logs a guest in or switches to a new one.
        newGuest();
        String phone = "13800000011";
        Host.server.verifyRealName(phone, "Zhao Liu", "110101199104041234");
        call(AllInAgent.class, "bindAccount");
        // The bind screen takes the SMS route as a login would, and Unity.next waits for the
        // bind's answer.
        Host.smsLogin(game, phone);
        Unity.next();
        ask("getUserInfo");
        System.out.println("-- a new guest closes the bind screen");
        // A new guest replaces the bound account; closing the bind screen without binding still
        // sends Unity an answer for Unity.next.
        ask("switchAccountLogin", true);
        call(AllInAgent.class, "bindAccount");
        Host.view(game, "close_btn").performClick();
        Unity.next();

        System.out.println("== IKwaiAPI: live and watch-live (the game's own calls)");
        // The live listeners are registered once and reused for both the granted and the
        // empty-token call.
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        Heard live = new Heard();
        Heard watch = new Heard();
        api.registerLiveListener(live);
        api.registerWatchLiveListener(watch);
        GameToken player = KwaiAPIFactory.getGameToken();
        System.out.println("-- requestLive, not granted yet: the live screen asks; the user grants with a phone account");
        // The grant is given on the live screen through the SMS route, with a number other than
        // the game account's.
        api.requestLive(game, player.getGameToken(), player.getGameId());
        Host.smsLogin(game, "13800000021");
        printLive("ILiveListener", live.next());
        System.out.println("-- requestLive with an empty game token");
        // The same call with an empty game token; the listener's answer is printed as it comes.
        api.requestLive(game, "", player.getGameId());
        printLive("ILiveListener", live.next());
        System.out.println("-- requestWatchLive, not granted yet, then with an empty game token");
        // Its third argument (named extraJson) is what GameWatchLiveRequest sends as the game token.
        api.requestWatchLive(game, player.getGameId(), player.getGameToken());
        // The third argument, the game token, makes the watch-live screen ask for a grant, given
        // here through the SMS route.
        Host.smsLogin(game, "13800000023");
        printLive("IWatchLiveListener", watch.next());
        api.requestWatchLive(game, player.getGameId(), "");
        printLive("IWatchLiveListener", watch.next());
    }

    /** Real-name certification and anti-addiction. */
    private void certification() throws Exception {
        System.out.println("== real-name certification");
        if (KwaiAPIFactory.getGameToken() != null) {
            ask("logout");
        }
        // An account logs in through the partner app; the SDK asks for its real name before the login ends.
        Host.installPartnerApp();
        // Nobody is logged in here, since the logout above ran when needed and the partner app is
        // now installed; the panel's login button starts the partner-app route, and
        // partnerAppAgrees answers it.
        call(AllInAgent.class, "login");
        Host.view(game, "kwai_login_btn").performClick();
        Host.partnerAppAgrees("13800000042");
        ((TextView) Host.view(game, "id_number_edt")).setText("110101199001011234");
        // Submitting with only the ID number filled in, so the form refuses.
        Host.view(game, "submit_btn").performClick();
        String refused = ResourceManager.getString(game, "kwai_certification_error_no_param");
        // Toasts queue up at least 3 s apart: the welcome toasts of the earlier logins come first.
        for (int i = 0; i < 40 && !refused.equals(ShadowToast.getTextOfLatestToast()); i++) {
            // Each pass moves the main-looper clock 3 s, up to 40 passes or 120 s, until the
            // latest toast is the refusal text.
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        }
        print("submit with an empty name: the form says", ShadowToast.getTextOfLatestToast());
        print("messages to Unity meanwhile", Unity.takeMessages());
        ((TextView) Host.view(game, "real_name_edt")).setText("Zhang San");
        // The name is filled in and the form submitted again; Unity.next waits for the login to
        // end.
        Host.view(game, "submit_btn").performClick();
        Unity.next();
        ask("getUserInfo");

        // The game's part, which Unity does not reach: the plugin layer's real-name calls.
        Heard realName = new Heard();
        // realNameRegister is asked once for the certified account, and again after a guest takes
        // its place.
        UserPlugin.getInstance().realNameRegister(realName);
        print("realNameRegister, certified account", realName.next());
        call(AllInAgent.class, "switchAccountLogin", true);
        // The guest's userId from the login answer is the account whose play time is set below.
        String guest = Unity.reply("OnLoginCallback").getString("userId");
        UserPlugin.getInstance().realNameRegister(realName);
        print("realNameRegister, guest", realName.next());

        System.out.println("== anti-addiction");
        Heard delegate = new Heard();
        // The delegate is set before the heartbeat, so it hears what the tap on the tip sends.
        AntiAddictionHostingManager.setDelegate(delegate);
        // The guest's play time for today runs out; the user leaves the game and comes back.
        Host.server.setPlayTimeLeft(guest, 0);
        // Play time was set to 0 just above; going to the background and back makes the heartbeat
        // run, and Host.view then waits for the tip.
        Host.gameController.pause().stop();
        Host.gameController.restart().resume();
        TextView ok = (TextView) Host.view(game, "tv_dialog_ok");
        print("tip shows", ((TextView) Host.view(game, "tv_dialog_title")).getText() + " | "
                + ((TextView) Host.view(game, "tv_dialog_message")).getText() + " | button " + ok.getText());
        ok.performClick();
        print("the game's AllInAntiAddictDelegate heard", delegate.heard);
        // Looked up once with no wait, so it shows whether the tip closed on the tap.
        print("tip shown after the tap", ResourceManager.findViewByName(game, "tv_dialog_ok") != null);
    }

    /** Pay, stand-alone pay, cash. */
    private void pay() throws Exception {
        System.out.println("== pay: a logged-in guest pays (the game's own Java part; billing answers unpaid)");
        newGuest();
        Heard listener = new Heard();
        // The order id the page placed is looked up in server's orders to print what the server
        // received.
        AllInSDKClient.pay(Buyer.product(), listener);
        String placed = Buyer.orderOnPage();
        Map<String, String> order = Host.server.orders().get(placed);
        print("order at the stand-in", order.get("product_id") + " money " + order.get("money") + " game_id " + order.get("game_id"));
        // peek leaves the started pay page in the queue.
        print("pay page opened", shadowOf(app).peekNextStartedActivity().getComponent().getShortClassName());
        print("AllInPayListener", listener.next());

        System.out.println("-- PayManager.pay: no key, then a key pair that the example makes");
        // The first call has no key; the next uses a key the platform's RSA generator makes.
        PayManager.pay(null, Buyer.payInfo(), listener);
        print("PayListener", listener.next());
        // getEncoded gives the private key's PKCS#8 bytes, which Base64.DEFAULT encodes with line
        // breaks.
        String key = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded(),
                Base64.DEFAULT);
        PayManager.pay(key, Buyer.payInfo(), listener);
        print("PayListener", listener.next());

        System.out.println("-- cash");
        PayPlugin.getInstance().cash(game, "coin_10", 1, listener);
        print("AllInCashListener", listener.next());
    }

    /** Web pages, feedback, user centre, float ball. */
    private void web() throws Exception {
        System.out.println("== Web pages");
        Heard listener = new Heard();
        // A page under a domain that the SDK's bridge allows (the WebView fetches nothing here).
        String allowed = "https://h5.kuaishou.com/event";

        // Full screen, with two share options.
        AllInWebViewClient client = new AllInWebViewClient();
        // The client is filled by hand: the game's activity, a fresh config and the listener that
        // collects what the page sends.
        client.activity = game;
        client.config = new AllInWebViewConfig();
        // The share options are bit flags, so OR-ing two values asks for both.
        client.config.shareValue = AllInWebViewShareOption.KWAI.getValue() | AllInWebViewShareOption.WECHAT.getValue();
        client.webViewListener = listener;
        WebViewManager full = new WebViewManager(client);
        full.openUrl(allowed);
        // Full-screen openUrl starts an activity, which launchNext builds so that the page shows.
        Activity fullPage = Host.launchNext();
        print("openUrl full screen", fullPage.getClass().getSimpleName() + " showing "
                + full.getView().getClass().getSimpleName() + " at " + full.getCurrentUrl());
        WebView web = ((BaseWebView) full.getView()).getWebView();
        // Start and finish are called by hand because the WebView fetches nothing under
        // Robolectric.
        shadowOf(web).getWebViewClient().onPageStarted(web, allowed, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, allowed);
        // The printed script shows what the page was asked to run with the level argument.
        full.evaluateScript("getScore", new JSONObject().put("level", 3), listener);
        Host.settle(20);
        print("page runs", shadowOf(web).getLastEvaluatedJavascript());
        // "42" is handed to the script's callback as the page's reply.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("42");
        // The title bar's share icon opens a dialog whose share_content view holds the options.
        ResourceManager.findViewByName(game, full.getView(), "share_title_bar_iv").performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup options = (ViewGroup) ResourceManager.findViewByName(game, sheet.getWindow().getDecorView(), "share_content");
        // The option row's first child is tapped; its second child holds the label printed before
        // the tap.
        ViewGroup wechat = (ViewGroup) ((ViewGroup) options.getChildAt(1)).getChildAt(0);
        print("share sheet", options.getChildCount() + " options; the player taps " + ((TextView) wechat.getChildAt(1)).getText());
        wechat.performClick();
        print("the game's AllInWebViewListener heard", listener.heard);

        // The page calls three of the bridge's handlers.
        navigate(web, "jsbridge://toast/show?text=Hello&callback=onToast");
        // The allowed page calls the toast handler just above, then clipboard and systeminfo; each
        // line shows whether the client took the URL and what script it ran.
        navigate(web, "jsbridge://clipboard/copy?text=CODE-123&callback=onCopy");
        navigate(web, "jsbridge://systeminfo/get?callback=onInfo");

        // As a window over the game, from a domain that the bridge does not allow.
        client = new AllInWebViewClient();
        // A second client for a window over the game, with its own config and the same listener.
        client.activity = game;
        client.config = new AllInWebViewConfig();
        client.config.windowStyle = AllInWebViewWindowStyle.FloatWindow;
        client.webViewListener = listener;
        WebViewManager window = new WebViewManager(client);
        window.openUrl("https://other.example.com/event");
        // Prints whether the window's view sits directly in the game's content frame.
        print("openUrl window", window.getView().getClass().getSimpleName() + " in the game's content="
                + (window.getView().getParent() == game.findViewById(android.R.id.content)) + " at " + window.getCurrentUrl());
        web = ((BaseWebView) window.getView()).getWebView();
        // Cleared so only what this window's page sends is printed.
        listener.heard.clear();
        shadowOf(web).getWebViewClient().onPageFinished(web, window.getCurrentUrl());
        print("the game's AllInWebViewListener heard", listener.heard);
        // The clipboard handler is called from a domain outside the allowed ones.
        navigate(web, "jsbridge://clipboard/copy?text=stolen&callback=onCopy");

        // Feedback through Unity; the stand-in holds a reply the player has not read.
        Host.server.setFeedbackHasNew(true);
        // The server flags an unread reply before initFeedback is called through Unity.
        ask("initFeedback", "player-1");
        print("showFeedbackPage", call(AllInAgent.class, "showFeedbackPage"));
        // showFeedbackPage starts an activity; the first child of its content is the page, and its
        // webview's loaded URL is printed.
        Activity feedback = Host.launchNext();
        View page = ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        print("feedback page", feedback.getClass().getSimpleName() + " showing " + page.getClass().getSimpleName()
                + " at " + shadowOf((WebView) ResourceManager.findViewByName(game, page, "webview")).getLastLoadedUrl());

        // The user centre and the float ball (an Android game's calls; Unity does not reach them).
        System.out.println("== User centre and float ball");
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        // Logged out first, so the user centre is asked for once with nobody logged in.
        if (KwaiAPIFactory.getGameToken() != null) {
            ask("logout");
        }
        api.showUserCenter(game);
        // getNextStartedActivity prints null when nothing was started.
        print("showUserCenter, nobody logged in", "started " + shadowOf(app).getNextStartedActivity());
        Unity.guestLogin();
        api.showUserCenter(game);
        // After a guest logs in, the user centre's activity is launched, and its title and loaded
        // URL are printed.
        Activity centre = Host.launchNext();
        print("showUserCenter", centre.getClass().getSimpleName() + " titled \""
                + ((TextView) ResourceManager.findViewByName(centre, "title_tv")).getText() + "\" at "
                + shadowOf((WebView) ResourceManager.findViewByName(centre, "webview")).getLastLoadedUrl());

        UserPlugin.getInstance().showFloat(game);
        Host.settle(20);
        FloatViewWindow ball = FloatViewWindow.getInstance(game);
        // Touches go to the root view of the ball's content.
        View finger = ball.getContentView().getRootView();
        print("UserPlugin.showFloat", "ball showing=" + ball.isShowing());
        // Down and up at the same point make a tap.
        touch(finger, MotionEvent.ACTION_DOWN, 10, 40);
        touch(finger, MotionEvent.ACTION_UP, 10, 40);
        print("the player taps the ball", "started "
                + shadowOf(app).getNextStartedActivity().getStringExtra(KwaiWebViewActivity.EXTRA_URL));
        // The 150 ms pause between down and move, then a move of 150 px by 260 px (from 10,40 to
        // 160,300), makes a drag; the settle lets the trash view show.
        touch(finger, MotionEvent.ACTION_DOWN, 10, 40);
        Thread.sleep(150);
        touch(finger, MotionEvent.ACTION_MOVE, 160, 300);
        Host.settle(20);
        View trash = ResourceManager.findViewByName(game, "close_iv");
        int[] spot = new int[2];
        trash.getLocationOnScreen(spot);
        // The finger lifts at the centre of the trash view on screen, for example at x 100 + 40 /
        // 2 = 120 for a view at x 100 that is 40 wide.
        touch(finger, MotionEvent.ACTION_UP, spot[0] + trash.getWidth() / 2, spot[1] + trash.getHeight() / 2);
        print("the player drags it onto the trash", "ball showing=" + ball.isShowing());
    }

    /** LocationAgent. */
    private void location() throws Exception {
        System.out.println("== LocationAgent");
        String[] permission = {Manifest.permission.ACCESS_COARSE_LOCATION};
        ShadowLocationManager device = shadowOf((LocationManager) game.getSystemService(Context.LOCATION_SERVICE));
        // The network provider is on and gets a fixed simulated position; initLocation gets the
        // key as it stands.
        device.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location position = new Location(LocationManager.NETWORK_PROVIDER);
        position.setLatitude(39.9042);
        position.setLongitude(116.4074);
        position.setTime(System.currentTimeMillis());
        device.simulateLocation(position);
        print("device position", position.getLatitude() + "," + position.getLongitude());
        call(LocationAgent.class, "initLocation", "any key");

        // First case: the permission is held before startLocation.
        shadowOf(app).grantPermissions(permission);
        System.out.println("-- startLocation, permission held");
        call(LocationAgent.class, "startLocation");
        Unity.next();

        System.out.println("-- startLocation, location off: no position");
        // Location is switched off for one call, then back on.
        device.setLocationEnabled(false);
        call(LocationAgent.class, "startLocation");
        Unity.next();
        device.setLocationEnabled(true);

        System.out.println("-- startLocation, permission not held: denied, then asked again and granted");
        // The permission is denied, so startLocation asks; answerPermissions answers no and
        // returns the request whose permissions are printed.
        shadowOf(app).denyPermissions(permission);
        call(LocationAgent.class, "startLocation");
        print("asked", Arrays.toString(Host.answerPermissions(game, false).requestedPermissions) + ", denied");
        // The clock moves 3 s, and takeMessages shows what reached Unity after the denial.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        print("messages to Unity in 3 s", Unity.takeMessages());
        // Asked again and granted; Unity.next waits for the answer.
        call(LocationAgent.class, "startLocation");
        print("asked", Arrays.toString(Host.answerPermissions(game, true).requestedPermissions) + ", granted");
        Unity.next();
    }

    /** Calls an AllInAgent method and waits for its answer to Unity, which the Unity stand-in prints. */
    private static void ask(String method, Object... args) throws Exception {
        // Earlier messages are taken off first, so the Unity.next below starts from this call's
        // messages.
        Unity.takeMessages();
        call(AllInAgent.class, method, args);
        Unity.next();
    }

    /** A new guest logs in, or takes the place of the account logged in. */
    private static void newGuest() throws Exception {
        // A guest logs in when nobody is logged in; otherwise a switch puts a new guest in the
        // place of the current account.
        if (KwaiAPIFactory.getGameToken() == null) {
            Unity.guestLogin();
        } else {
            ask("switchAccountLogin", true);
        }
    }

    /** The page navigates to the URL; prints whether the bridge took it and what it answered the page. */
    private static void navigate(WebView web, String url) throws Exception {
        // The page's answer is read as the last script the WebView evaluated, so it is printed
        // only when the client took the URL.
        boolean taken = Host.navigate(web, url);
        print("page navigates to " + url, "handled=" + taken + ", page gets "
                + (taken ? shadowOf(web).getLastEvaluatedJavascript() : "nothing"));
    }

    /** Waits for the CDN download report of the URL at the stand-in, and prints what it carries. */
    private static void printCdnReport(final String url) throws Exception {
        final JSONObject[] report = new JSONObject[1];
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Every server event is parsed on each poll, and the report for the URL that was
                // received last wins.
                for (String event : Host.server.events()) {
                    JSONObject received = new JSONObject(event);
                    if (received.getString("event").equals("allin_sdk_cdn_download")
                            && received.getJSONObject("params").getString("url").equals(url)) {
                        report[0] = received.getJSONObject("params");
                    }
                }
                return report[0] != null;
            }
        });
        print("stand-in received allin_sdk_cdn_download", report[0].getString("url") + " "
                + report[0].getString("resource_type") + " " + report[0].getLong("downloaded_size") + "/"
                + report[0].getLong("expected_size") + " bytes (file " + report[0].getLong("total_file_size") + ") "
                + report[0].getString("load_status") + " \"" + report[0].getString("extra_message") + "\"");
    }

    /** What a live listener heard: the live info that the stand-in gave, or the failure. */
    private static void printLive(String listener, Object heard) {
        if (heard instanceof LiveInfo) {
            LiveInfo info = (LiveInfo) heard;
            // Only the first 8 characters of the service token are printed.
            heard = "uid " + info.getUserId() + ", name " + info.getUserName() + ", service token "
                    + info.getServiceToken().substring(0, 8) + "…";
        }
        print(listener, heard);
    }

    /** The player's finger on the float ball, at screen position x, y. */
    private static void touch(View ball, int action, float x, float y) {
        // The down time and the event time are both now, with a meta state of 0.
        long now = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Every printed line has the form what -> value.
     */
    static void print(String what, Object value) {
        System.out.println(what + " -> " + value);
    }
}
