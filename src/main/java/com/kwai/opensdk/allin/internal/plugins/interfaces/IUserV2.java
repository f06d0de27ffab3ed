/*
 * Login calls that name a UserType.Login. login and refreshToken take an AllInUserListener
 * directly, while the other calls take none. bind exists both without a login type and with one,
 * and several calls return a boolean.
 */
package com.kwai.opensdk.allin.internal.plugins.interfaces;

import com.kwai.opensdk.allin.client.enums.UserType;
import com.kwai.opensdk.allin.client.listener.AllInUserListener;

/**
 * Login calls that take a login type. Results go back through AllInServer.
 */
public interface IUserV2 {

    boolean login(AllInUserListener listener, UserType.Login loginType, boolean needCheck);

    void closeFloat();

    boolean bind();

    boolean bind(UserType.Login loginType);

    void switchLogin(UserType.Login loginType);

    boolean refreshToken(AllInUserListener listener);

    boolean isSupportLoginWithoutUi(UserType.Login loginType);
}
