/*
 * One Robolectric test runs init without the app id property and then with it, requiring exactly
 * one OnInitCallback message each time. It then registers a recording push listener and checks the
 * single answer it gets. The property is restored between the two inits, so the second one sees
 * normal config.
 */
package com.kwai.game.allinplugin;

import android.os.Looper;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.client.Push;
import com.kwai.opensdk.allin.client.listener.AllInPushListener;
import com.kwai.opensdk.allin.internal.GlobalData;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AllInAgentInitTest {

    @Test
    public void initAnswersUnityAndPushAnswersItsListener() throws Exception {
        Host.start();
        // Clears messages left by startup so the assertions below see only init's answers.
        Unity.takeMessages();
        // The removed value is kept so it can be restored for the second init.
        String appId = (String) GlobalData.getProperties().remove("kwai_app_id");
        Unity.call(AllInAgent.class, "init", true, "");
        // Gives any asynchronous answer time to arrive before requiring exactly the 1001 failure.
        Host.settle(100);
        assertEquals(singletonList("AllInAgent.OnInitCallback {\"code\":1001,"
                + "\"msg\":\"kwai_app_id is missing in allin_developer_config.properties\"}"), Unity.takeMessages());

        GlobalData.getProperties().setProperty("kwai_app_id", appId);
        Unity.call(AllInAgent.class, "init", true, "");
        // Waits for the first message, then requires it to be the only one, with code 0 and
        // channel "ks".
        assertTrue(Host.await(() -> !UnityPlayer.messages.isEmpty()));
        assertEquals(singletonList("AllInAgent.OnInitCallback {\"code\":0,\"channel\":\"ks\"}"), Unity.takeMessages());
        // the tasks' app-start and init-success hooks report through the SDK's log endpoint
        assertTrue(Host.await(() -> Host.server.events().toString().contains("allin_sdk_launch")
                && Host.server.events().toString().contains("allin_sdk_init")));

        List<String> push = new ArrayList<>();
        // A dynamic proxy records each call as the method name, its arguments and whether it ran
        // on the main looper.
        Push.registerPush((AllInPushListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AllInPushListener.class}, (proxy, method, args) -> {
                    push.add(method.getName() + Arrays.asList(args) + (Looper.myLooper() == Looper.getMainLooper()));
                    return null;
                }));
        assertTrue(Host.await(() -> !push.isEmpty()));
        // For example, "onRegisterResult[, false, 1004]true" is an empty first argument, false and
        // 1004, delivered on the main thread.
        assertEquals(singletonList("onRegisterResult[, false, 1004]true"), push);
    }
}
