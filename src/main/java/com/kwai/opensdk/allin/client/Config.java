/*
 * Stores one game user id in a volatile static, so a value set on any thread is seen by Report.
 */
package com.kwai.opensdk.allin.client;

/**
 * Game-side settings.
 */
public class Config {

    private static volatile String sUserId;

    /**
     * The game's own user id; Report adds it to each event the game reports.
     */
    public static void setUserId(String userId) {
        sUserId = userId;
    }

    public static String getUserId() {
        return sUserId;
    }
}
