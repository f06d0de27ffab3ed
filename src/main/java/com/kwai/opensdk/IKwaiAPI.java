/*
 * Single entry point the game calls for the account layer. It covers checking the Kwai app, login
 * and account switching, live and watch-live, pay and cash, binding, real-name certification,
 * anti-addiction, and the float button and user centre. Most request methods return void, so their
 * outcomes reach the game through the listeners registered here, whose types match the lists
 * KwaiAPIFactory keeps. handleResponse is the path by which the Kwai app's answer re-enters the
 * SDK.
 */
package com.kwai.opensdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.kwai.opensdk.certification.CertificationCallback;
import com.kwai.opensdk.certification.antiaddiction.GameAntiAddictListener;
import com.kwai.opensdk.common.ApiRequest;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.pay.ICashListener;
import com.kwai.opensdk.pay.IPayListener;
import com.kwai.opensdk.pay.PayParams;

/**
 * The SDK's account, live, pay and anti-addiction API for the game. Get it from
 * {@link KwaiAPIFactory#createKwaiAPI()}.
 */
public interface IKwaiAPI {
    boolean isKwaiAppInstalled();

    boolean isKwaiAppSupportAPI();

    /**
     * KwaiAPIFactory.getKwaiAppSupportAPILevel computes a same-named level of 0, 1 or 2.
     */
    int getKwaiAppSupportAPILevel();

    String getSdkVersion();

    boolean sendRequest(Activity activity, ApiRequest request);

    /**
     * Called by the host's {@code <package>.kwai.KwaiHandlerActivity} with the intent it received.
     */
    boolean handleResponse(Intent intent, Activity activity);

    void login(Activity activity);

    void login(Activity activity, KwaiLoginType loginType);

    void switchLogin(Activity activity);

    void switchLogin(Activity activity, KwaiLoginType loginType);

    void refreshToken(Activity activity);

    void requestNewAuthorize(Activity activity, KwaiLoginType loginType);

    /**
     * Takes gameToken before gameId; changeLiveUser takes them in the opposite order, so match
     * call sites carefully.
     */
    void requestLive(Activity activity, String gameToken, String gameId);

    void changeLiveUser(Activity activity, String gameId, String gameToken);

    void logoff();

    boolean showFloatView(Activity activity);

    boolean hideFloatView(Activity activity);

    boolean isSupportAPI(KwaiLoginType type);

    void registerLoginListener(ILoginListener listener);

    void unRegisterLoginListener(ILoginListener listener);

    void registerPayListener(IPayListener listener);

    void unRegisterPayListener(IPayListener listener);

    void registerCashListener(ICashListener listener);

    void unRegisterCashListener(ICashListener listener);

    void registerBindListener(IBindListener listener);

    void unReigsterBindListener(IBindListener listener);

    void registerLiveListener(ILiveListener listener);

    void unRegisterLiveListener(ILiveListener listener);

    void registerWatchLiveListener(IWatchLiveListener listener);

    void unRegisterWatchLiveListener(IWatchLiveListener listener);

    void requestWatchLive(Activity activity, String gameId, String extraJson);

    /**
     * Unlike the void requestWatchLive, this hands a LiveInfo straight back to the caller and
     * needs only a Context, not an Activity.
     */
    LiveInfo refreshWatchLive(Context context, String liveStreamId, String authorToken, String extraJson);

    void pay(Activity activity, PayParams payParams);

    void cash(Activity activity, String iapSku, int iapAmount);

    void showCashList(Activity activity, String toast);

    void bind(Activity activity);

    void bind(Activity activity, KwaiLoginType type);

    void startUserCertification(Activity activity, CertificationCallback callback);

    void registerGameAntiAddictListener(GameAntiAddictListener listener);

    void enableCustomUI(boolean enable);

    void syncAntiAddictStatus();

    void takeOverAntiAddictRequest(boolean isTakeOver);

    void setAntiAddictResponseIfTakeOver(AddictionInfo addictionInfo);

    void showUserCenter(Activity activity);

    void setFloatViewInitLocation(FloatViewInitLocation location);

    void queryAdult();

    void setFloatViewRedIconStatus(boolean faded);
}
