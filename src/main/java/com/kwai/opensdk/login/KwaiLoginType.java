/*
 * Lists five login ways. Ordinals run from APP at 0 to REFRESH at 4, so add new constants only at
 * the end.
 */
package com.kwai.opensdk.login;

/**
 * How a login runs. The ordinal travels in the EXTRA_CODE_LOGIN_V2_TYPE extra, so the order is
 * part of the contract between GameLoginRequest and LoginView.
 */
public enum KwaiLoginType {
    APP,
    H5,
    VISITOR,
    STAND_ALONE,
    REFRESH
}
