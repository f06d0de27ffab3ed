package com.kwai.game.allinplugin;

import android.app.Activity;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Test helper: AllInAgent's answers to Unity, and a started and logged-in guest. */
final class Replies {
    private Replies() {
    }

    /** The next message to Unity, which must go to this callback; activities the SDK starts meanwhile are launched. */
    static JSONObject next(String callback) throws Exception {
        final List<String> got = new ArrayList<>();
        assertTrue("no answer to " + callback, Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Host.launchNext();
                got.addAll(Unity.takeMessages());
                return !got.isEmpty();
            }
        }));
        String line = got.get(0);
        assertEquals("AllInAgent." + callback, line.substring(0, line.indexOf(' ')));
        return new JSONObject(line.substring(line.indexOf(' ') + 1));
    }

    /** Starts the app and the SDK, then logs in a guest, granting the storage permission asked for. */
    static JSONObject startAsGuest() throws Exception {
        Activity game = Host.start();
        Unity.call(AllInAgent.class, "init", true, "");
        assertEquals(0, next("OnInitCallback").getInt("code"));
        Unity.call(AllInAgent.class, "guestLogin");
        Host.answerPermissions(game, true);
        return next("OnLoginCallback");
    }
}
