/*
 * Records every callback the SDK makes on any of the listener interfaces it implements, in one
 * ordered list. A test can therefore register one instance wherever a listener is wanted and read
 * results back with next(). Payloads such as tokens, live info, accounts and strings are stored as
 * they are. Failures from every interface share one "code message" text, and argument-less events
 * store fixed names. Two interfaces can therefore leave the same entry. The two query methods
 * always answer false and record nothing.
 */
package com.kwai.opensdk;

import com.kwai.game.example.Host;
import com.kwai.opensdk.allin.client.AllInWebViewClient;
import com.kwai.opensdk.allin.client.enums.AllInWebViewShareOption;
import com.kwai.opensdk.allin.client.listener.AllInAntiAddictDelegate;
import com.kwai.opensdk.allin.client.listener.AllInCashListener;
import com.kwai.opensdk.allin.client.listener.AllInInitListener;
import com.kwai.opensdk.allin.client.listener.AllInPayListener;
import com.kwai.opensdk.allin.client.listener.AllInRealNameListener;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;
import com.kwai.opensdk.allin.client.listener.AllInWebViewListener;
import com.kwai.opensdk.allin.client.model.AccountModel;
import com.kwai.opensdk.allin.client.model.AntiAddictInfo;
import com.kwai.opensdk.allin.client.model.PayResultModel;
import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.certification.antiaddiction.GameAntiAddictListener;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.pay.ICashListener;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.standalone.PayListener;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: the game's listener of each kind that it hands the SDK. It writes down what it hears, in
 * order: the token, live info or account handed over, a failure as "code message", and the rest as named.
 */
public class Heard implements ILoginListener, ILiveListener, IWatchLiveListener, IBindListener, IPayListener,
        ICashListener, CertificationCallback, PayListener, AllInInitListener, AllInUserListener,
        AllInRealNameListener, AllInPayListener, AllInCashListener, AllInAntiAddictDelegate, AllInWebViewListener,
        GameAntiAddictListener {
    /**
     * A thread-safe list, so adds from callbacks and removes in next() need no locking; tests also
     * read it directly to check that nothing was heard.
     */
    public final List<Object> heard = new CopyOnWriteArrayList<>();

    /** The next thing heard, once heard; the activities that the SDK starts meanwhile are launched. */
    public Object next() throws Exception {
        // Polls through Host.await and fails with "nothing heard" when the wait returns false.
        assertTrue("nothing heard", Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Launching the started activities on each poll lets flows that run through an SDK
                // activity reach their callback.
                Host.launchNext();
                return !heard.isEmpty();
            }
        }));
        // Removes the oldest entry, so successive calls return events in the order they were
        // heard.
        return heard.remove(0);
    }

    @Override
    public void onSuccess(GameToken gameToken) {
        // The token itself is stored, so tests cast next() back to GameToken.
        heard.add(gameToken);
    }

    @Override
    public void onSwitchAccount(GameToken gameToken) {
        // A switch stores the token just like a success, so the list does not tell the two apart.
        heard.add(gameToken);
    }

    @Override
    public void onSuccess(LiveInfo info) {
        heard.add(info);
    }

    @Override
    public void onSuccess(AccountModel accountModel) {
        heard.add(accountModel);
    }

    @Override
    public void onSwitchAccount(AccountModel accountModel) {
        heard.add(accountModel);
    }

    /** A pay's result, or init's channel. */
    @Override
    public void onSuccess(String result) {
        // The string is stored as it is, with no prefix.
        heard.add(result);
    }

    @Override
    public void onSuccess() {
        // Same text as onCertificationSuccess; the listener a test registered tells which one it
        // was.
        heard.add("success");
    }

    @Override
    public void onCertificationSuccess() {
        heard.add("success");
    }

    @Override
    public void finish(PayResultModel result) {
        // Stores "finish " and the result's extension; for example, extension "x" gives "finish
        // x".
        heard.add("finish " + result.getExtension());
    }

    @Override
    public void onCashSuccess(String result) {
        heard.add("cash " + result);
    }

    @Override
    public void onCashCancel(String result) {
        heard.add("cancel " + result);
    }

    @Override
    public void onQueryResult(String result) {
        heard.add(result);
    }

    @Override
    public void onLogout() {
        heard.add("logout");
    }

    @Override
    public void onFail(int code, String msg) {
        // For example, code 2004 with message "pay fail with not login" gives "2004 pay fail with
        // not login". A message that starts with a space leaves two spaces after the code.
        heard.add(code + " " + msg);
    }

    @Override
    public void onError(int code, String msg) {
        heard.add(code + " " + msg);
    }

    @Override
    public void onCashFailure(int code, String msg) {
        heard.add(code + " " + msg);
    }

    @Override
    public void onCertificationFailure(int code, String message) {
        heard.add(code + " " + message);
    }

    @Override
    public void didAddictInfoUpdate(AntiAddictInfo info) {
        // Only the status is kept; for example, status 1 gives "update 1".
        heard.add("update " + info.getStatus());
    }

    @Override
    public boolean isGaming() {
        // Always answers false and records nothing.
        return false;
    }

    @Override
    public void forceLogout() {
        // Stored under its own name, apart from onForceLogout, so tests can tell the two
        // interfaces apart.
        heard.add("forceLogout");
    }

    @Override
    public void onForceLogout() {
        heard.add("onForceLogout");
    }

    @Override
    public void didStartLoad(AllInWebViewClient client) {
        heard.add("start");
    }

    @Override
    public void didFinishLoad(AllInWebViewClient client) {
        // The bare word, unlike a pay result, which adds an extension after "finish ".
        heard.add("finish");
    }

    @Override
    public void didClickWebViewShareOption(AllInWebViewClient client, AllInWebViewShareOption option) {
        heard.add("share " + option);
    }

    @Override
    public boolean shouldDenyRequest(AllInWebViewClient client, String url) {
        // Never denies a request and records nothing.
        return false;
    }

    @Override
    public void onResult(String result) {
        // Stored with a "result " prefix, apart from the bare strings of onSuccess and
        // onQueryResult.
        heard.add("result " + result);
    }
}
