/*
 * Plain mutable record of the player's profile. Fields are read and written directly with no
 * checks, so any unset field keeps Java's default of null, 0 or false.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * Profile of the logged-in player.
 */
public class User {

    public String gameId;
    public int uid;
    public String userName;
    public String userHeader;
    public String userGender;
    public String userCity;
    public String userBigHeader;
    public boolean anonymous;
    public boolean certificated;
    public boolean adult;
    public String ksOpenId;
    public int status;
    public int banStatus;
    public String sdkPayload;
}
