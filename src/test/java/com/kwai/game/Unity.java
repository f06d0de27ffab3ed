package com.kwai.game;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Test helper: calls plugin methods by name as Unity does, and reads what was sent back to Unity. */
public final class Unity {
    private Unity() {
    }

    public static Object call(Class<?> plugin, String name, Object... args) throws Exception {
        for (Method m : plugin.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(plugin.getName() + "." + name);
    }

    /** The messages sent to Unity since the last call, and forgets them. */
    public static List<String> takeMessages() {
        synchronized (UnityPlayer.messages) {
            List<String> out = new ArrayList<>(UnityPlayer.messages);
            UnityPlayer.messages.clear();
            return out;
        }
    }
}
