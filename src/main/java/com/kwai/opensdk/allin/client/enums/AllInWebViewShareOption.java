/*
 * Each option is a distinct power of two, so a set of options fits in one int.
 */
package com.kwai.opensdk.allin.client.enums;

/**
 * Share targets of the web view. Each value is one bit of AllInWebViewConfig.shareValue.
 */
public enum AllInWebViewShareOption {
    /**
     * E.g. KWAI | QQ is 1 + 8 = 9.
     */
    KWAI(1),
    WECHAT(1 << 1),
    FRIEND(1 << 2),
    QQ(1 << 3),
    QZONE(1 << 4),
    WEIBO(1 << 5);

    private final int value;

    AllInWebViewShareOption(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
