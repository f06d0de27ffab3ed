package com.kwai.opensdk.certification.antiaddiction;

/**
 * The game's anti-addiction policy, handed to AntiAddictInfoManager.
 */
public interface AntiAddictionStrategy {
}
