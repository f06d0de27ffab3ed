package com.kwai.opensdk.certification.antiaddiction;

import com.kwai.opensdk.common.data.AddictionInfo;
import com.kwai.opensdk.common.data.GameToken;

/**
 * Process-wide anti-addiction state: the game's listener, and the heartbeat for the token it was
 * started with. It is handed the addiction info, the game's strategy and its custom-UI switch, but
 * nothing in the SDK reads them back.
 */
public class AntiAddictInfoManager {
    private static final AntiAddictInfoManager instance = new AntiAddictInfoManager();

    private String appId;
    private GameToken gameToken;
    private GameAntiAddictListener antiAddictListener;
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
    }

    public synchronized void startAntiAddiction(String appId, GameToken gameToken) {
        this.appId = appId;
        this.gameToken = gameToken;
        if (heartBeatEnabled && gameToken != null) {
            HeartBeatTimer.getInstance().start();
        }
    }

    public synchronized void stopAntiAddiction() {
        HeartBeatTimer.getInstance().destroy();
    }

    public synchronized void clear() {
        stopAntiAddiction();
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
    }

    public synchronized String getAppId() {
        return appId;
    }

    public synchronized GameToken getGameToken() {
        return gameToken;
    }
}
