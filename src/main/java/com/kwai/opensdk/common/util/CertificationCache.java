/*
 * Stores each value in the private SharedPreferences file kwai_opensdk_cache under a key built
 * from a prefix, the channel and the game id, e.g. channel "ks" and game "g1" give "adult_ks_g1".
 * Writes use apply(), so they are visible in memory at once and reach disk in the background.
 * Free-form values live under "value_", which none of the fixed prefixes starts with, so they
 * cannot clash with them.
 */
package com.kwai.opensdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.kwai.opensdk.common.data.GameToken;

/**
 * Small persistent store of the account SDK: certification results per game id and channel, the
 * refresh token, the last game token and free-form values such as the last phone number.
 */
public class CertificationCache {

    private static final String PREFS = "kwai_opensdk_cache";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Uses its own "certified_" key, separate from the adult flag that hasCache and isCachedAdult
     * read.
     */
    public static void markCertified(Context context, String gameId, String channel) {
        prefs(context).edit().putBoolean("certified_" + channel + "_" + gameId, true).apply();
    }

    public static void save(Context context, String gameId, boolean adult, String channel) {
        prefs(context).edit().putBoolean("adult_" + channel + "_" + gameId, adult).apply();
    }

    /**
     * Checks only that the adult key is present, so it tells "never saved" apart from a saved
     * false, which isCachedAdult alone cannot do.
     */
    public static boolean hasCache(Context context, String gameId, String channel) {
        return prefs(context).contains("adult_" + channel + "_" + gameId);
    }

    public static boolean isCachedAdult(Context context, String gameId, String channel) {
        return prefs(context).getBoolean("adult_" + channel + "_" + gameId, false);
    }

    public static void put(Context context, String key, String value) {
        prefs(context).edit().putString("value_" + key, value).apply();
    }

    public static String get(Context context, String key) {
        // A missing key gives "", the same as a saved empty string.
        return prefs(context).getString("value_" + key, "");
    }

    public static void saveRefreshToken(Context context, String gameId, String refreshToken, String channel) {
        prefs(context).edit().putString("refresh_token_" + channel + "_" + gameId, refreshToken).apply();
    }

    /**
     * The refresh token saved for gameId, or "".
     */
    public static String getCachedToken(Context context, String gameId, String channel) {
        return prefs(context).getString("refresh_token_" + channel + "_" + gameId, "");
    }

    /**
     * Saves the current game token; null removes it.
     */
    public static void saveGameToken(Context context, String channel, GameToken gameToken) {
        prefs(context).edit().putString("game_token_" + channel, gameToken == null ? null : gameToken.toJSON()).apply();
    }

    public static GameToken getGameToken(Context context, String channel) {
        // Absent or empty JSON yields null rather than a GameToken.
        String json = prefs(context).getString("game_token_" + channel, null);
        return TextUtils.isEmpty(json) ? null : new GameToken(json);
    }
}
