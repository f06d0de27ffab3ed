package com.kwai.opensdk.allin.internal.plugins;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.kwai.game.Unity;
import com.kwai.game.allinplugin.AllInAgent;
import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.client.AllInSDKClient;
import com.kwai.opensdk.allin.client.listener.AllInCashListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.model.PayModel;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.pay.PayRequest;
import com.kwai.opensdk.standalone.PayListener;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: a game that logs a guest in and pays; it writes down what its pay and cash listeners hear. */
public class Buyer implements AllInPayListener, AllInCashListener, PayListener {
    public final List<String> heard = new CopyOnWriteArrayList<>();

    /** Starts the app and the SDK through the Unity plugin. */
    public static Activity start() throws Exception {
        Activity game = Host.start();
        Unity.call(AllInAgent.class, "init", true, "");
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !Unity.takeMessages().isEmpty();
            }
        }));
        return game;
    }

    /** A guest logs in through the Unity plugin, granting the storage permission asked for. */
    public static void login(Activity game) throws Exception {
        Unity.call(AllInAgent.class, "guestLogin");
        Host.answerPermissions(game, true);
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Host.launchNext();
                return !TextUtils.isEmpty(AllInSDKClient.getGameId());
            }
        }));
    }

    public static PayModel product() {
        PayModel model = new PayModel();
        model.setAppID("ksgamedemo");
        model.setChannel("ks");
        model.setRoleId("r1");
        model.setRoleName("Hero");
        model.setRoleLevel("12");
        model.setServerId("s1");
        model.setServerName("East");
        model.setProductId("gem_60");
        model.setProductName("60 gems");
        model.setProductDesc("A bag of gems");
        model.setPrice(600);
        model.setCoinName("CNY");
        model.setPayNotifyUrl("https://game.example/notify");
        model.setUserIp("10.0.0.8");
        model.setExtension("{\"level\":12}");
        model.setSign("signed-by-the-game-server");
        return model;
    }

    /** The out_trade_no of the pay page that the SDK started, once started (not launched yet). */
    public static String orderOnPage() throws Exception {
        final Intent[] page = new Intent[1];
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                page[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return page[0] != null;
            }
        }));
        return page[0].getStringExtra(PayRequest.EXTRA_ORDER_ID);
    }

    /** The next thing heard; the activities that the SDK starts meanwhile are launched. */
    public String next() throws Exception {
        assertTrue("nothing heard", Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Host.launchNext();
                return !heard.isEmpty();
            }
        }));
        return heard.remove(0);
    }

    @Override
    public void finish(PayResultModel result) {
        heard.add("finish " + result.getExtension());
    }

    @Override
    public void onError(int code, String msg) {
        heard.add(code + " " + msg);
    }

    @Override
    public void onCashSuccess(String result) {
        heard.add("cash " + result);
    }

    @Override
    public void onCashFailure(int code, String msg) {
        heard.add(code + " " + msg);
    }

    @Override
    public void onCashCancel(String result) {
        heard.add("cancel " + result);
    }
}
