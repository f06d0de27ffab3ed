/*
 * A plain mutable holder. Each field keeps its Java default until its setter runs, and no setter
 * checks its argument.
 */
package com.kwai.opensdk.allin.internal.server;

import com.kwai.opensdk.allin.client.model.AccountModel;

/**
 * The checked login result of a channel plugin's login.
 */
public class LoginResponse {

    /**
     * Null until setAccountModel is called.
     */
    private AccountModel accountModel;
    private String openId;
    /**
     * False until setNeedCertification(true) is called.
     */
    private boolean needCertification;

    public AccountModel getAccountModel() {
        return accountModel;
    }

    public void setAccountModel(AccountModel accountModel) {
        this.accountModel = accountModel;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isNeedCertification() {
        return needCertification;
    }

    public void setNeedCertification(boolean needCertification) {
        this.needCertification = needCertification;
    }
}
