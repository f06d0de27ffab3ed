/*
 * Starts a game live broadcast for a given game id and token. execute queues the work on a
 * background thread. There it checks the inputs and the host activity, then asks GameTokenManager
 * for a live token. It either reports success directly or, on the UI thread, pushes a KwaiLiveView
 * onto the current or a newly created ViewStackContainer. Success and failure reach every listener
 * registered with KwaiAPIFactory, each callback posted to the main looper.
 */
package com.kwai.opensdk.live;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.kwai.opensdk.ILiveListener;
import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.gametoken.GameTokenManager;
import com.kwai.opensdk.common.ApiRequest;
import com.kwai.opensdk.common.util.Log;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.view.ViewStackContainer;

import java.util.List;

/**
 * @desc: 发起游戏直播的request
 */
public class GameLiveRequest extends ApiRequest {
    /**
     * Both fields are set only by the constructor and are checked for emptiness inside execute,
     * not at construction.
     */
    private String gameId;
    private String gameToken;

    public GameLiveRequest(String gameId,String gameToken) {
        this.gameId = gameId;
        this.gameToken = gameToken;
    }

    @Override
    public boolean isLoginRequired() {
        // This request can run without a login check.
        return false;
    }

    @Override
    public boolean execute(final Activity hostActivity) {
        // The true returned below only means the work was queued; the real outcome arrives later
        // through listener callbacks.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                // A null or empty id or token fails with code 1007 before any token lookup is
                // made.
                if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(gameToken)) {
                    notifyFailure(1007, " gameToken is null");
                    return;
                }

                if (hostActivity == null || hostActivity.isFinishing()) {
                    notifyFailure(1009, "activity is finish or is null");
                    return;
                }

                // The lookup blocks, which is why it runs off the main thread; its result code
                // picks the path that follows.
                LiveInfo liveInfo = GameTokenManager.getLiveToken(hostActivity,
                                                                  KwaiAPIFactory.getAppId(),
                                                                  gameId,
                                                                  gameToken,
                                                                  true);

                // A result code of 1 is reported as success without opening any view; any other
                // code falls through to showing the live view.
                if(liveInfo.getResultCode() == 1){
                    notifySuccess(liveInfo);
                    return;
                }

                // Creating the view and pushing it onto the stack must happen on the UI thread.
                ThreadUtil.executeUI(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent();
                        try {
                            // The activity can finish between the background check and this UI
                            // run, so it is checked again.
                            if (hostActivity.isFinishing()) {
                                Log.e("GameLiveRequest", "Please don't finish activity");
                                notifyFailure(1009, "activity is finish or is null");
                                return;
                            }
                            intent.putExtra("extra_game_id", gameId);
                            intent.putExtra("extra_game_token", gameToken);
                            intent.putExtra("extra_is_anchor", true);

                            //当游戏自己调用直播时，直接执行界面跳转操作
                            KwaiLiveView gameLiveView = new KwaiLiveView(hostActivity,intent);
                            // Reuses the current container if there is one, otherwise creates one
                            // bound to the host activity.
                            ViewStackContainer viewStackContainer = ViewStackContainer.getCurrent();
                            if (viewStackContainer == null) {
                                viewStackContainer = ViewStackContainer.create(hostActivity);
                            }
                            viewStackContainer.push(gameLiveView);
                        } catch (ActivityNotFoundException e) {
                            Log.e("GameLiveRequest", "Kwai activity not found");
                            notifyFailure(-1, "Kwai activity not found");
                        } catch (SecurityException e) {
                            Log.e("GameLiveRequest", "" + e.getMessage());
                            notifyFailure(-1, "" + e.getMessage());
                        }
                    }
                });
            }
        });
        return true;
    }

    /**
     * reset does nothing, because the request keeps no state beyond its constructor arguments.
     */
    @Override
    public void reset() {

    }

    /**
     * Posts onFail to each registered listener through a main-looper Handler, so listeners run on
     * the UI thread whichever thread calls this; a null or empty list means nothing is posted.
     */
    public void notifyFailure(final int errorCode, final String message) {
        List<ILiveListener> clientLiveListenerList = KwaiAPIFactory.getClientLiveListenerList();
        if(clientLiveListenerList != null && clientLiveListenerList.size()>0){
            Handler handler = new Handler(Looper.getMainLooper());
            for(final ILiveListener listener: clientLiveListenerList){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(errorCode,message);
                    }
                });
            }
        }
    }

    /**
     * Works like notifyFailure but hands the same LiveInfo to each listener's onSuccess.
     */
    public void notifySuccess(final LiveInfo liveInfo) {
        List<ILiveListener> clientLiveListenerList = KwaiAPIFactory.getClientLiveListenerList();
        if(clientLiveListenerList != null && clientLiveListenerList.size()>0){
            Handler handler = new Handler(Looper.getMainLooper());
            for(final ILiveListener listener:clientLiveListenerList){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(liveInfo);
                    }
                });
            }
        }
    }
}
