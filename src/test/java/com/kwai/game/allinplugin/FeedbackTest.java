/*
 * Follows feedback from Unity. initFeedback asks Host.server whether a new reply waits and answers
 * on OnFeedbackCallback. showFeedbackPage opens AllInWebViewActivity on the feedback URL, and
 * leaving that page asks for the state again. The last step shows that showFeedbackPage needs
 * UnityPlayer.currentActivity.
 */
package com.kwai.game.allinplugin;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.kwai.game.Unity;
import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.internal.activity.AllInWebViewActivity;
import com.kwai.opensdk.allin.internal.utils.Constant;
import com.kwai.opensdk.allin.internal.view.webpage.DefaultWebView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    @Test
    public void newReplyIsToldAndThePageOpens() throws Exception {
        Unity.start();

        Host.server.setFeedbackHasNew(true);
        Unity.call(AllInAgent.class, "initFeedback", "player-1");
        // The available flag comes back as the string "true", not as a boolean.
        assertEquals("true", Unity.reply("OnFeedbackCallback").getString("available"));

        assertEquals(true, Unity.call(AllInAgent.class, "showFeedbackPage"));
        // The recorded start intent is replayed into an activity controller, since Robolectric
        // only records started activities.
        ActivityController<AllInWebViewActivity> page = Robolectric.buildActivity(AllInWebViewActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // The page's content view holds the DefaultWebView as its first child.
        DefaultWebView view = (DefaultWebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        WebView web = view.getWebView();
        assertEquals(Constant.getUserFeedBackUrl(), shadowOf(web).getLastLoadedUrl());

        // The player read the replies and leaves the page: the state is asked for again.
        Host.server.setFeedbackHasNew(false);
        page.get().onBackPressed();
        // The back press runs JavaScript in the page, and its callback is answered with "null"
        // before the activity is destroyed.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        page.destroy();
        // Host.server now reports no new reply, so the refreshed state reads "false".
        assertEquals("false", Unity.reply("OnFeedbackCallback").getString("available"));

        UnityPlayer.currentActivity = null;
        assertEquals(false, Unity.call(AllInAgent.class, "showFeedbackPage"));
    }
}
