package com.kwai.opensdk.login;

import android.app.Activity;
import android.view.View;

import com.kwai.game.example.Host;
import com.kwai.opensdk.IKwaiAPI;
import com.kwai.opensdk.ILoginListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.ResourceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginRoutesTest {

    private final List<Object> results = new ArrayList<>();

    @Test
    public void eachRouteAnswersTheLoginListeners() throws Exception {
        Activity game = Host.start();
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        api.registerLoginListener(new ILoginListener() {
            @Override
            public void onSuccess(GameToken gameToken) {
                results.add(gameToken);
            }

            @Override
            public void onSwitchAccount(GameToken gameToken) {
                results.add(gameToken);
            }

            @Override
            public void onFail(int code, String msg) {
                results.add(code + " " + msg);
            }
        });

        // The partner app is not installed.
        api.login(game, KwaiLoginType.APP);
        assertEquals("1003 kwai app not install or not support", next());

        api.login(game, KwaiLoginType.STAND_ALONE);
        GameToken standAlone = (GameToken) next();
        assertTrue(standAlone.isStandAlone());
        assertFalse(standAlone.isTourist());
        String id = standAlone.getGameId();
        String token = standAlone.getGameToken();

        // Logged in: a silent refresh keeps the account and its kind.
        api.login(game);
        GameToken refreshed = (GameToken) next();
        assertEquals(id, refreshed.getGameId());
        assertNotEquals(token, refreshed.getGameToken());
        assertTrue(refreshed.isStandAlone());

        // Logged out: the panel offers the phone number and the guest, not the missing app.
        api.logoff();
        api.login(game);
        assertTrue(shown(game, "phone_num_input_edt"));
        assertTrue(shown(game, "tourist_tv"));
        assertFalse(view(game, "kwai_login_btn").isShown());
        view(game, "close_btn").performClick();
        assertEquals("1002 login cancel by user", next());

        api.login(game);
        assertTrue(shown(game, "tourist_tv"));
        view(game, "tourist_tv").performClick();
        GameToken tourist = (GameToken) next();
        assertTrue(tourist.isTourist());
        assertNotEquals(id, tourist.getGameId());
    }

    /** The next answer to the login listener; the handler activity the SDK starts is launched meanwhile. */
    private Object next() throws Exception {
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Host.launchNext();
                return !results.isEmpty();
            }
        }));
        return results.remove(0);
    }

    private static View view(Activity game, String name) {
        return game.getWindow().getDecorView().findViewById(ResourceManager.findIdByName(game, name));
    }

    private static boolean shown(final Activity game, final String name) throws Exception {
        return Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view(game, name) != null && view(game, name).isShown();
            }
        });
    }
}
