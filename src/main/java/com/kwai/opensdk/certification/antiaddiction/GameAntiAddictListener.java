/*
 * Called by AntiAddictInfoManager when play must stop and the game draws its own UI.
 */
package com.kwai.opensdk.certification.antiaddiction;

/**
 * Registered by the game. The SDK calls it when the player must be logged out.
 */
public interface GameAntiAddictListener {
    void onForceLogout();
}
