/*
 * Wraps the Login enum; the outer class has no members of its own.
 */
package com.kwai.opensdk.allin.client.enums;

public class UserType {

    /**
     * The kind of account a login, bind or switch asks for.
     */
    public enum Login {
        CHANNEL,
        STAND_ALONE,
        VISITOR,
        PHONE,
        WEIXIN,
        QQ
    }
}
