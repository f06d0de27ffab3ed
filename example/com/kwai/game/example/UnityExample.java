package com.kwai.game.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.kwai.game.utilplugin.UtilAgent;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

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
    }

    /** B1-B3: what the SDK's own background work fetched and reported. */
    private void background() throws Exception {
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
    }

    /** P1-P3: pay, stand-alone pay, cash. */
    private void pay() throws Exception {
    }

    /** W1-W3, U6, S5: web pages, feedback, user centre, float ball. */
    private void web() throws Exception {
    }

    /** U10: LocationAgent. */
    private void location() throws Exception {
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
