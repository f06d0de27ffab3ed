/*
 * Receives the Kwai app's callback intent, passes it and this activity to the shared IKwaiAPI
 * instance, then closes itself so no screen is left behind.
 */
package com.kwai.game.shop.kwai;

import android.app.Activity;
import android.os.Bundle;

import com.kwai.opensdk.KwaiAPIFactory;

/**
 * The host app's handler activity ({@code <package>.kwai.KwaiHandlerActivity}), which the game
 * declares: it only hands the intent that it received to the SDK's account layer.
 */
public class KwaiHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KwaiAPIFactory.createKwaiAPI().handleResponse(getIntent(), this);
        finish();
    }
}
