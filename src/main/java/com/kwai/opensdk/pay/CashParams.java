/*
 * Describes either one item or a cash list, chosen by the constructor. The item form sets iapSku
 * and iapAmount and leaves toast null. The list form sets toast and leaves iapSku null and
 * iapAmount 0. gameId and gameToken are set in both forms and never change.
 */
package com.kwai.opensdk.pay;

/**
 * A cash request (an item and its amount) or a cash list request (with the list's title).
 */
public class CashParams {
    private final String gameId;
    private final String gameToken;
    private String iapSku;
    private int iapAmount;
    private String toast;

    public CashParams(String gameId, String gameToken, String iapSku, int iapAmount) {
        this.gameId = gameId;
        this.gameToken = gameToken;
        this.iapSku = iapSku;
        this.iapAmount = iapAmount;
    }

    public CashParams(String gameId, String gameToken, String toast) {
        this.gameId = gameId;
        this.gameToken = gameToken;
        this.toast = toast;
    }

    public String getGameId() {
        return gameId;
    }

    public String getGameToken() {
        return gameToken;
    }

    public String getIapSku() {
        return iapSku;
    }

    public int getIapAmount() {
        return iapAmount;
    }

    public String getToast() {
        return toast;
    }
}
