/*
 * Hears the user plugin's login, logout, switch and query results; AllInSDKClient hands it to
 * login and logoff.
 */
package com.kwai.opensdk.allin.client.listener;

import com.kwai.opensdk.allin.client.model.AccountModel;

public interface AllInUserListener {

    void onSuccess(AccountModel accountModel);

    void onLogout();

    void onError(int code, String msg);

    void onSwitchAccount(AccountModel accountModel);

    void onQueryResult(String result);
}
