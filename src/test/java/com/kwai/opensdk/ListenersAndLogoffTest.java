package com.kwai.opensdk;

import android.app.Activity;
import android.content.Intent;

import com.kwai.game.example.Host;
import com.kwai.game.shop.kwai.KwaiHandlerActivity;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.game.GameBindKwaiResponse;
import com.kwai.opensdk.gametoken.GameTokenManager;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.pay.ICashListener;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ListenersAndLogoffTest {

    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void registeredListenersHearTheirResultsAndLogoffEndsTheToken() throws Exception {
        final Activity game = Host.start();
        IKwaiAPI api = KwaiAPIFactory.createKwaiAPI();
        Heard login = new Heard("login");
        Heard pay = new Heard("pay");
        Heard cash = new Heard("cash");
        Heard bind = new Heard("bind");
        Heard live = new Heard("live");
        Heard watch = new Heard("watch");
        api.registerLoginListener(login);
        api.registerPayListener(pay);
        api.registerCashListener(cash);
        api.registerBindListener(bind);
        api.registerLiveListener(live);
        api.registerWatchLiveListener(watch);
        askAll(api, game);
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heard.size() == 6;
            }
        }));
        assertEquals(new HashSet<>(Arrays.asList("login 1003", "pay 2004", "cash 100201001", "bind ok", "live 1007",
                "watch 1010")), new HashSet<>(heard));

        heard.clear();
        api.unRegisterLoginListener(login);
        api.unRegisterPayListener(pay);
        api.unRegisterCashListener(cash);
        api.unReigsterBindListener(bind);
        api.unRegisterLiveListener(live);
        api.unRegisterWatchLiveListener(watch);
        askAll(api, game);
        Host.settle(500);
        assertEquals(Collections.emptyList(), heard);

        api.registerLoginListener(login);
        api.login(game, KwaiLoginType.STAND_ALONE);
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Host.launchNext();
                return heard.size() == 1;
            }
        }));
        final GameToken token = KwaiAPIFactory.getGameToken();
        api.logoff();
        assertNull(KwaiAPIFactory.getGameToken());
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GameTokenManager.fetchUserName(game, KwaiAPIFactory.getAppId(), token.getGameId(),
                        token.getGameToken()).isEmpty();
            }
        }));
    }

    /** One request for each listener, logged out, and a bind result handed to the host's handler activity. */
    private static void askAll(IKwaiAPI api, Activity game) {
        api.login(game, KwaiLoginType.APP);
        api.pay(game, new PayParams());
        api.cash(game, "coin_10", 1);
        api.requestLive(game, "", "");
        api.requestWatchLive(game, "", "");
        GameBindKwaiResponse bound = new GameBindKwaiResponse();
        bound.setCommand("kwai.bind.success");
        bound.setResultCode(1);
        Intent intent = new Intent(game, KwaiHandlerActivity.class);
        bound.writeToIntent(intent);
        Robolectric.buildActivity(KwaiHandlerActivity.class, intent).setup();
    }

    /** Any of the six listeners: writes down what it heard under its kind. */
    private class Heard implements ILoginListener, IPayListener, ICashListener, IBindListener, ILiveListener,
            IWatchLiveListener {
        private final String kind;

        Heard(String kind) {
            this.kind = kind;
        }

        @Override
        public void onSuccess(GameToken gameToken) {
            heard.add(kind + " ok");
        }

        @Override
        public void onSwitchAccount(GameToken gameToken) {
            heard.add(kind + " switch");
        }

        @Override
        public void onSuccess(String result) {
            heard.add(kind + " ok");
        }

        @Override
        public void onCashSuccess(String result) {
            heard.add(kind + " ok");
        }

        @Override
        public void onCashFailure(int code, String msg) {
            heard.add(kind + " " + code);
        }

        @Override
        public void onCashCancel(String result) {
            heard.add(kind + " cancel");
        }

        @Override
        public void onSuccess() {
            heard.add(kind + " ok");
        }

        @Override
        public void onSuccess(LiveInfo info) {
            heard.add(kind + " ok");
        }

        @Override
        public void onFail(int code, String msg) {
            heard.add(kind + " " + code);
        }
    }
}
