/*
 * Ties the heartbeat to a session. startAntiAddiction stores the app id and token and starts
 * HeartBeatTimer, clear stops the timer and forgets both, and setHeartBeatEnabled turns the timer
 * off or back on for a stored token. Addiction info from a login, a heartbeat or the game goes
 * through one handler. That handler either tells the game's listener to log the player out or
 * shows a tip on the UI thread. The session fields are guarded by the instance lock; the listener
 * and the custom-UI switch are plain fields.
 */
package com.kwai.opensdk.certification.antiaddiction;

import android.app.Activity;

import com.kwai.opensdk.allin.internal.overlay.SimpleTipOverlay;
import com.kwai.opensdk.allin.internal.server.ThreadUtil;
import com.kwai.opensdk.common.ActivityStack;
import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.GameToken;

/**
 * Process-wide anti-addiction state: the game's listener, its custom-UI switch, and the heartbeat
 * for the token it was started with. It acts on the addiction info that it is handed; the game's
 * strategy is not read back.
 */
public class AntiAddictInfoManager {
    private static final AntiAddictInfoManager instance = new AntiAddictInfoManager();

    private String appId;
    private GameToken gameToken;
    private GameAntiAddictListener antiAddictListener;
    private boolean antiAddictionEnabled;
    /**
     * False once the game takes the anti-addiction requests over; the SDK then sends no heartbeat.
     */
    private boolean heartBeatEnabled = true;

    public static AntiAddictInfoManager getInstance() {
        return instance;
    }

    /**
     * Takes the info that came with a login token or a heartbeat.
     */
    public void update(AddictionInfo info) {
        onAddictionInfo(info);
    }

    public synchronized void startAntiAddiction(String appId, GameToken gameToken) {
        this.appId = appId;
        this.gameToken = gameToken;
        // The timer starts only when a token is known and the game has not taken the requests
        // over; a later call with a new token stores it and starts the timer again.
        if (heartBeatEnabled && gameToken != null) {
            HeartBeatTimer.getInstance().start();
        }
    }

    public synchronized void stopAntiAddiction() {
        HeartBeatTimer.getInstance().destroy();
    }

    public synchronized void clear() {
        stopAntiAddiction();
        // The timer is stopped before the session is dropped; after this, getGameToken and
        // getAppId return null.
        gameToken = null;
        appId = null;
    }

    public synchronized void setHeartBeatEnabled(boolean enabled) {
        heartBeatEnabled = enabled;
        if (!enabled) {
            stopAntiAddiction();
        } else if (gameToken != null) {
            HeartBeatTimer.getInstance().start();
        }
    }

    /**
     * The server's answer, passed in by the game when it sends the requests itself.
     */
    public void setAddictionInfo(AddictionInfo info) {
        onAddictionInfo(info);
    }

    /**
     * When play must stop, the game that draws its own UI is told at once that the player must be
     * logged out; otherwise the tip shows the server's message over the top activity (a tip already
     * shown there takes the new one), and its button tells the game.
     */
    private void onAddictionInfo(final AddictionInfo info) {
        // Null info, or status 0 (normal play), needs no action.
        if (info == null || info.getStatus() == 0) {
            return;
        }
        // When the game draws its own UI, the listener is called on the calling thread and no tip
        // is shown; with no listener registered, the info is dropped.
        if (antiAddictionEnabled) {
            if (antiAddictListener != null) {
                antiAddictListener.onForceLogout();
            }
            return;
        }
        // SimpleTipOverlay is shown from the UI thread, whichever thread passed the info in; if
        // there is no top activity, nothing is shown.
        ThreadUtil.executeUI(new Runnable() {
            @Override
            public void run() {
                Activity activity = ActivityStack.getInstance().getTopActivity();
                if (activity != null) {
                    SimpleTipOverlay.show(activity, info.getMessage(), info.isCanClose());
                }
            }
        });
    }

    public void setAntiAddictListener(GameAntiAddictListener listener) {
        antiAddictListener = listener;
    }

    public GameAntiAddictListener getAntiAddictListener() {
        return antiAddictListener;
    }

    public void setAntiAddictionStrategy(AntiAddictionStrategy strategy) {
    }

    /**
     * True means the game draws the anti-addiction UI itself.
     */
    public void setAntiAddictionEnabled(boolean enabled) {
        antiAddictionEnabled = enabled;
    }

    public synchronized String getAppId() {
        return appId;
    }

    public synchronized GameToken getGameToken() {
        return gameToken;
    }
}
