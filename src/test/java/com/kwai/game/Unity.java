/*
 * Drives the plugin the way the game engine would. call finds a static method by name and argument
 * count and invokes it reflectively. takeMessages, next and reply read the list that
 * UnityPlayer.messages collects. Each message is "Object.method", a space, then a JSON body, and
 * readers remove what they read, so each message reaches only one reader. start and guestLogin
 * chain these into the usual setup and require code 0 in each answer.
 */
package com.kwai.game;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.kwai.game.allinplugin.AllInAgent;
import com.kwai.game.example.Host;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Test helper: calls plugin methods by name as Unity does, and reads what was sent back to Unity. */
public final class Unity {
    private Unity() {
    }

    public static Object call(Class<?> plugin, String name, Object... args) throws Exception {
        for (Method m : plugin.getDeclaredMethods()) {
            // Matches on name and arity only, and the first match wins, so same-count overloads
            // are not told apart. invoke with a null target requires the method to be static.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(plugin.getName() + "." + name);
    }

    /** The messages sent to Unity since the last call, and forgets them. */
    public static List<String> takeMessages() {
        // The list is locked because the SDK may add messages from another thread while it is
        // copied and cleared.
        synchronized (UnityPlayer.messages) {
            List<String> out = new ArrayList<>(UnityPlayer.messages);
            UnityPlayer.messages.clear();
            return out;
        }
    }

    /**
     * The next message to Unity, once sent (null when none comes within 10 s), and forgets it; the
     * activities that the SDK starts meanwhile are launched.
     */
    public static String next() throws Exception {
        // A one-slot array lets the callable hand its result out of the anonymous class.
        final String[] next = new String[1];
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Launching pending activities on each poll lets flows that open a screen get far
                // enough to send their message.
                Host.launchNext();
                synchronized (UnityPlayer.messages) {
                    // Removes from the front, so messages come out in the order they were sent.
                    next[0] = UnityPlayer.messages.isEmpty() ? null : UnityPlayer.messages.remove(0);
                }
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** The next message to Unity, which must answer this callback of AllInAgent. */
    public static JSONObject reply(String callback) throws Exception {
        String line = next();
        assertNotNull("no answer to " + callback, line);
        // The text before the first space must be AllInAgent.<callback>. For example,
        // "AllInAgent.OnLoginCallback {...}" yields the JSON after the space.
        assertEquals("AllInAgent." + callback, line.substring(0, line.indexOf(' ')));
        return new JSONObject(line.substring(line.indexOf(' ') + 1));
    }

    /** Starts the app and the SDK as Unity does; returns the game's activity. */
    public static Activity start() throws Exception {
        Activity game = Host.start();
        // init gets true and an empty string, and its answer must carry code 0.
        call(AllInAgent.class, "init", true, "");
        assertEquals(0, reply("OnInitCallback").getInt("code"));
        return game;
    }

    /** A guest logs in, granting the storage permission if it is asked for; returns the login's answer. */
    public static JSONObject guestLogin() throws Exception {
        Activity game = Host.gameController.get();
        // Checked before the login because the login makes the request. The permission is answered
        // only when it was actually asked.
        boolean asked = game.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED;
        call(AllInAgent.class, "guestLogin");
        if (asked) {
            Host.answerPermissions(game, true);
        }
        JSONObject login = reply("OnLoginCallback");
        assertEquals(0, login.getInt("code"));
        return login;
    }
}
