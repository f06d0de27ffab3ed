/*
 * getUserInfo always answers on OnGetUserInfoCallback. Before any login it returns code -1 with
 * "user info is null". After a guest login it returns code 0 with the guest's uid, anonymous true,
 * and certificated and adult false. After Host.server stops, it returns the same -1 error, so a
 * call made after login still depends on the server answering.
 */
package com.kwai.game.allinplugin;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AllInAgentUserInfoTest {

    @Test
    public void getUserInfoAnswersOnGetUserInfoCallback() throws Exception {
        Unity.start();
        Unity.call(AllInAgent.class, "getUserInfo");
        assertEquals("{\"code\":-1,\"msg\":\"user info is null\"}", Unity.reply("OnGetUserInfoCallback").toString());

        JSONObject guest = Unity.guestLogin();
        Unity.call(AllInAgent.class, "getUserInfo");
        // uid is written as a bare number built from the guest's userId string, and ksOpenId is
        // empty for a guest.
        assertEquals("{\"code\":0,\"uid\":" + guest.getString("userId") + ",\"ksOpenId\":\"\",\"anonymous\":true,"
                + "\"certificated\":false,\"adult\":false}", Unity.reply("OnGetUserInfoCallback").toString());

        Host.server.stop();
        Unity.call(AllInAgent.class, "getUserInfo");
        assertEquals("{\"code\":-1,\"msg\":\"user info is null\"}", Unity.reply("OnGetUserInfoCallback").toString());
    }
}
