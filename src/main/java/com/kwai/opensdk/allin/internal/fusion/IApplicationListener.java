package com.kwai.opensdk.allin.internal.fusion;

/**
 * An application-level listener kept by GlobalData.
 */
public interface IApplicationListener {
}
