/*
 * A mutable holder of role, server, product, price, coin and user fields, plus a string map of
 * extensions. Setters store values as given with no checks, and unset fields stay null or 0.
 */
package com.kwai.opensdk.standalone;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's purchase description for {@link PayManager#pay}. The price is in the smallest unit of
 * the coin.
 */
public class PayInfo {
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;
    private String productId;
    private String productName;
    private String productDesc;
    /**
     * An int in the smallest coin unit, e.g. 6.00 in a coin of 100 subunits is 600. The largest
     * value it can hold is 2147483647.
     */
    private int price;
    private String coinName;
    private String userId;
    /**
     * Created with each instance so putExtensions never meets null. A duplicate key replaces the
     * earlier value.
     */
    private Map<String, String> extensions = new HashMap<>();

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public void setRoleLevel(String roleLevel) {
        this.roleLevel = roleLevel;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getCoinName() {
        return coinName;
    }

    public void setCoinName(String coinName) {
        this.coinName = coinName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void putExtensions(String key, String value) {
        extensions.put(key, value);
    }

    /**
     * Returns the live map, so changes made through it show up in this PayInfo, and later puts are
     * visible to earlier readers.
     */
    public Map<String, String> getExtensions() {
        return extensions;
    }
}
