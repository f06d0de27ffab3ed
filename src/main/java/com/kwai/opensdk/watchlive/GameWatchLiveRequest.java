/*
 * Either reports live info directly or opens a live view for watching. execute returns at once and
 * works on a background thread. It checks the ids and the activity, then fetches LiveInfo through
 * GameTokenManager. On result code 1 it reports success; otherwise it moves to the UI thread and
 * pushes a viewer-mode KwaiLiveView onto a ViewStackContainer. Outcomes reach each listener in
 * KwaiAPIFactory's watch listener list through main-thread posts.
 */
package com.kwai.opensdk.watchlive;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.IWatchLiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.gametoken.GameTokenManager;
import com.kwai.opensdk.common.ApiRequest;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.live.KwaiLiveView;
import com.kwai.opensdk.live.LiveInfo;
import com.kwai.opensdk.view.ViewStackContainer;

import java.util.List;

public class GameWatchLiveRequest extends ApiRequest {
    private String gameToken;
    private String gameId;
    public GameWatchLiveRequest(String gameId, String gameToken) {
        this.gameId = gameId;
        this.gameToken = gameToken;
    }
    /**
     * Returning true only means the request was accepted; failures arrive later through
     * notifyFail.
     */
    @Override
    public boolean execute(final Activity activity) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run(){
                // Code 1010 means missing ids and 1012 means a null or finishing activity.
                if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
                    notifyFail(1010," gameToken is null");
                    return;
                }
                if(activity == null || activity.isFinishing()) {
                    notifyFail(1012,"activity is finish or is null");
                    return;
                }

                // Blocking call made on the background thread; a result code other than 1 leads to
                // opening the live view instead.
                final LiveInfo liveInfo = GameTokenManager.getLiveToken(activity,KwaiAPIFactory.getAppId(), gameId, gameToken, false);
                if(liveInfo.getResultCode() == 1){
                    notifySuccess(liveInfo);
                    return;
                }
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        final Intent intent = new Intent();
                        try {
                            // Checked again on the UI thread, because the activity may have
                            // started finishing while the token was fetched.
                            if(activity.isFinishing()) {
                                Log.e("GameWatchLiveRequest","Please don't finish activity");
                                notifyFail(1012,"activity is finish or is null");
                                return;
                            }
                            intent.putExtra("extra_game_id", gameId);
                            intent.putExtra("extra_game_token", gameToken);
                            // false opens the viewer side.
                            intent.putExtra("extra_is_anchor", false);/*主播*/
                            KwaiLiveView kwaiLiveView = new KwaiLiveView(activity, intent);
                            // Reuses whatever container getCurrent returns; a new one is created
                            // for this activity only when none exists.
                            ViewStackContainer viewStackContainer = ViewStackContainer.getCurrent();
                            if (viewStackContainer == null) {
                                viewStackContainer = ViewStackContainer.create(activity);
                            }
                            viewStackContainer.push(kwaiLiveView);
                        }catch (android.content.ActivityNotFoundException ex){
                            Log.e("GameWatchLiveRequest","Kwai activity not found");
                            notifyFail(-1,"Kwai activity not found");
                        } catch (SecurityException e) {
                            Log.e("GameWatchLiveRequest","" + e.getMessage());
                            notifyFail(-1,"" + e.getMessage());
                        }
                    }
                });
            }
        });
        return true;
    }

    /**
     * Each listener gets its own Runnable posted to the main looper, so delivery is asynchronous
     * even when called from the main thread; a null or empty list notifies no one.
     */
    public void notifyFail(final int code,final String message){
        List<IWatchLiveListener> list = KwaiAPIFactory.getClientWatchListenerList();
        if(list != null && list.size() > 0){
            Handler uiHandler = new Handler(Looper.getMainLooper());
            for (final IWatchLiveListener listener : list) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(code, message);
                    }
                });
            }
        }
    }
    public void notifySuccess(final LiveInfo liveInfo){
        List<IWatchLiveListener> list = KwaiAPIFactory.getClientWatchListenerList();
        if(list != null && list.size() > 0){
            Handler uiHandler = new Handler(Looper.getMainLooper());
            for (final IWatchLiveListener listener : list) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(liveInfo);
                    }
                });
            }
        }
    }

    @Override
    public void onCancel() {

    }

    @Override
    public boolean isLoginRequired() {
        return false;
    }
}
