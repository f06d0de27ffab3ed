package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.kwai.game.Unity;
import com.kwai.game.allinplugin.AllInAgent;
import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.common.util.ResourceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RealNameTest {

    private final List<String> results = new ArrayList<>();

    private final AllInRealNameListener listener = new AllInRealNameListener() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onQueryResult(String json) {
            results.add(json);
        }

        @Override
        public void onError(int code, String msg) {
            results.add(code + " " + msg);
        }
    };

    @Test
    public void realNameRegisterAndQueryAnswerTheGame() throws Exception {
        Activity game = Host.start();
        Host.installPartnerApp();
        Unity.call(AllInAgent.class, "init", true, "");
        assertTrue(unity().startsWith("AllInAgent.OnInitCallback {\"code\":0"));

        // An account logs in through the partner app and certifies, as a minor, before the login ends.
        Unity.call(AllInAgent.class, "login");
        Host.answerPermissions(game, true);
        view(game, "kwai_login_btn").performClick();
        assertTrue(Host.partnerAppAgrees("13800000002"));
        ((TextView) view(game, "real_name_edt")).setText("Li Si");
        ((TextView) view(game, "id_number_edt")).setText("11010120150101123X");
        view(game, "submit_btn").performClick();
        assertTrue(unity().startsWith("AllInAgent.OnLoginCallback {\"code\":0"));

        UserPlugin.getInstance().realNameRegister(listener);
        assertEquals("success", next());
        UserPlugin.getInstance().queryAntiAddiction(listener);
        JSONObject query = new JSONObject(next());
        assertTrue(query.getBoolean("certificated"));
        assertFalse(query.getBoolean("adult"));

        Unity.call(AllInAgent.class, "switchAccountLogin", true);
        assertTrue(unity().startsWith("AllInAgent.OnLoginCallback {\"code\":0"));
        UserPlugin.getInstance().realNameRegister(listener);
        assertEquals("-103 Guest accounts cannot be certified, please log in with an account", next());
    }

    private String next() throws Exception {
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        }));
        return results.remove(0);
    }

    /** The next message to Unity; the activities the SDK starts meanwhile are launched. */
    private static String unity() throws Exception {
        final List<String> got = new ArrayList<>();
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Host.launchNext();
                got.addAll(Unity.takeMessages());
                return !got.isEmpty();
            }
        }));
        return got.get(0);
    }

    /** A view of the SDK's screens, once it is shown; the activities the SDK starts meanwhile are launched. */
    private static View view(final Activity game, String name) throws Exception {
        final int id = ResourceManager.findIdByName(game, name);
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Host.launchNext();
                View view = game.getWindow().getDecorView().findViewById(id);
                return view != null && view.isShown();
            }
        });
        return game.getWindow().getDecorView().findViewById(id);
    }
}
