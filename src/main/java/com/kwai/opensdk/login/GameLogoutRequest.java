package com.kwai.opensdk.login;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.ApiRequest;
import com.kwai.opensdk.common.data.GameToken;
import com.kwai.opensdk.gametoken.GameTokenManager;

/**
 * Logs out the current token on a background thread. Nothing is reported back and execute returns
 * false; without a cached token nothing is sent.
 */
public class GameLogoutRequest extends ApiRequest {

    @Override
    public boolean execute(final Activity activity) {
        // Token values are read on the calling thread before the task runs.
        final GameToken token = KwaiAPIFactory.getGameToken();
        if (token == null) {
            return false;
        }
        final String gameId = token.getGameId();
        final String gameToken = token.getGameToken();
        final String appId = KwaiAPIFactory.getAppId();
        final Context context = KwaiAPIFactory.getContext();

        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                GameTokenManager.logout(context, appId, gameId, gameToken);
            }
        });
        return false;
    }

    @Override
    public boolean isAppRequired() {
        return false;
    }

    @Override
    public void notifyAppNotInstalled() {
    }
}
