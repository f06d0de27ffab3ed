// Stand-in for the Unity player (Unity's classes.jar), which is not rebuilt here. It holds only the
// members that the plugin classes call: the game's current activity, and UnitySendMessage, which prints
// one line per message and keeps the messages in order for its caller.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent to Unity, in order, as "gameObject.method message". */
    public static final List<String> messages = new ArrayList<>();

    /**
     * No GameObject gets the message here; in Unity the named object's method runs.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + " " + message;
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println(line);
    }
}
