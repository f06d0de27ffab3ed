/*
 * Runs an anonymous login on a background thread and passes the response to a view. The
 * stand-alone flag is true only for the STAND_ALONE type, and because equals is called on the
 * constant, a null loginType just means false.
 */
package com.kwai.opensdk.login.request;

import android.os.AsyncTask;

import com.kwai.opensdk.KwaiAPIFactory;
import com.kwai.opensdk.common.BaseRequest;
import com.kwai.opensdk.login.KwaiLoginType;
import com.kwai.opensdk.login.LoginResponse;
import com.kwai.opensdk.gametoken.GameTokenManager;
import com.kwai.opensdk.view.BaseActivityView;

public class TouristLoginRequest extends BaseRequest {
    private KwaiLoginType loginType;
    public TouristLoginRequest(KwaiLoginType loginType){
        this.loginType = loginType;
    }
    public boolean requestTouristLogin(final BaseActivityView listener) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                //此处走的异步解析
                LoginResponse loginResponse = GameTokenManager.anonymousLogin(KwaiAPIFactory.getContext(), KwaiAPIFactory.getAppId()
                ,KwaiLoginType.STAND_ALONE.equals(loginType));
                // The callback runs on the background thread, not the UI thread, and gets the
                // response without a null check.
                if (listener != null) {
                    listener.onLoginResponse(loginResponse);
                }
            }
        });

        return true;
    }

    @Override
    public String getCommand() {
        return "game.internal.tourit.login";
    }
}
