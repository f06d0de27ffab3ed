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
        Host.start();
        Unity.call(AllInAgent.class, "init", true, "");
        Replies.next("OnInitCallback");
        Unity.call(AllInAgent.class, "getUserInfo");
        assertEquals("{\"code\":-1,\"msg\":\"user info is null\"}", Replies.next("OnGetUserInfoCallback").toString());

        Unity.call(AllInAgent.class, "guestLogin");
        Host.answerPermissions(Host.gameController.get(), true);
        JSONObject guest = Replies.next("OnLoginCallback");
        Unity.call(AllInAgent.class, "getUserInfo");
        assertEquals("{\"code\":0,\"uid\":" + guest.getString("userId") + ",\"ksOpenId\":\"\",\"anonymous\":true,"
                + "\"certificated\":false,\"adult\":false}", Replies.next("OnGetUserInfoCallback").toString());

        Host.server.stop();
        Unity.call(AllInAgent.class, "getUserInfo");
        assertEquals("{\"code\":-1,\"msg\":\"user info is null\"}", Replies.next("OnGetUserInfoCallback").toString());
    }
}
