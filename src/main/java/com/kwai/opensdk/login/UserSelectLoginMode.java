/*
 * Names three sign-in panels, one constant each, with no constant for none.
 */
package com.kwai.opensdk.login;

/**
 * The sign-in panel the user picked. Null means the view chooses.
 */
public enum UserSelectLoginMode {
    KWAI_LOGIN,
    PHONE_NUM_LOGIN,
    QUICK_LOGIN
}
