package com.kwai.opensdk;

import android.app.Activity;
import android.widget.EditText;

import com.kwai.game.example.Host;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.common.util.ResourceManager;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.KwaiLoginType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveAndWatchLiveTest {

    private final List<Object> heard = new CopyOnWriteArrayList<>();

    @Test
    public void liveAndWatchLiveAnswerTheirListeners() throws Exception {
        Activity game = Host.start();
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        api.registerLoginListener(new ILoginListener() {
            @Override
            public void onSuccess(GameToken gameToken) {
                heard.add(gameToken);
            }

            @Override
            public void onSwitchAccount(GameToken gameToken) {
                heard.add(gameToken);
            }

            @Override
            public void onFail(int code, String msg) {
                heard.add(code);
            }
        });
        api.registerLiveListener(new ILiveListener() {
            @Override
            public void onSuccess(LiveInfo info) {
                heard.add(info);
            }

            @Override
            public void onFail(int code, String msg) {
                heard.add(code);
            }
        });
        api.registerWatchLiveListener(new IWatchLiveListener() {
            @Override
            public void onSuccess(LiveInfo info) {
                heard.add(info);
            }

            @Override
            public void onFail(int code, String msg) {
                heard.add(code);
            }
        });
        api.login(game, KwaiLoginType.VISITOR);
        GameToken player = (GameToken) next();

        // Not yet granted: the live panel asks the user, who grants it with a phone account.
        api.requestLive(game, player.getGameToken(), player.getGameId());
        grant(game, "13800000021");
        LiveInfo live = (LiveInfo) next();
        assertEquals(1, live.getResultCode());
        assertEquals("User" + live.getUserId(), live.getUserName());
        // Granted: the next request answers at once with the same account.
        api.requestLive(game, player.getGameToken(), player.getGameId());
        assertEquals(live.getUserId(), ((LiveInfo) next()).getUserId());
        // changeLiveUser always asks: another phone account takes the grant over.
        api.changeLiveUser(game, player.getGameId(), player.getGameToken());
        grant(game, "13800000022");
        LiveInfo changed = (LiveInfo) next();
        api.requestLive(game, player.getGameToken(), player.getGameId());
        assertEquals(changed.getUserId(), ((LiveInfo) next()).getUserId());
        assertTrue(!changed.getUserId().equals(live.getUserId()));

        // Watch-live is granted on its own; its service token refreshes the grant.
        api.requestWatchLive(game, player.getGameId(), player.getGameToken());
        grant(game, "13800000023");
        LiveInfo watch = (LiveInfo) next();
        assertEquals(1, watch.getResultCode());
        LiveInfo refreshed = api.refreshWatchLive(game, "stream-1", watch.getServiceToken(), "{}");
        assertEquals(watch.getUserId(), refreshed.getUserId());
        assertEquals(-1001, api.refreshWatchLive(game, "stream-1", "", "{}").getResultCode());
        assertNull(api.refreshWatchLive(game, "stream-1", watch.getServiceToken(), ""));
    }

    /** The panel's SMS route, up to the authorization page's answer. */
    private static void grant(Activity game, String phone) throws Exception {
        type(game, "phone_num_input_edt", phone);
        ResourceManager.findViewByName(game, "phone_num_next_btn").performClick();
        Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ResourceManager.findViewByName(game, "number_input_edt") != null;
            }
        });
        type(game, "number_input_edt", Host.server.smsCode(phone));
        assertTrue(Host.browse(game) != null);
    }

    private static void type(final Activity game, final String name, String text) throws Exception {
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ResourceManager.findViewByName(game, name) != null && ResourceManager.findViewByName(game, name).isShown();
            }
        }));
        ((EditText) ResourceManager.findViewByName(game, name)).setText(text);
    }

    /** The next answer to a listener; the activities the SDK starts meanwhile are launched. */
    private Object next() throws Exception {
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Host.launchNext();
                return !heard.isEmpty();
            }
        }));
        return heard.remove(0);
    }
}
