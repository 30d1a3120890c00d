/*
 * Holds one pay order as plain get/set properties plus a map of string extensions. No setter
 * checks its value, so nulls, empty strings and any price are stored exactly as given. Deciding
 * what is valid is left to the code that builds and sends the order.
 */
package com.kwai.opensdk.standalone;

import java.util.HashMap;
import java.util.Map;

/**
 * What the game sells in one pay: role, server, product, price (in the smallest unit of the coin),
 * the coin, the game's user id, and extensions that travel with the order.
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
     * Stored in the smallest unit of the coin, so 6.00 in a coin with two decimals is 600. It
     * stays 0 if setPrice is never called.
     */
    private int price;
    private String coinName;
    private String userId;
    /**
     * Created once and final, which is what keeps getExtensions from returning null. As a HashMap
     * it keeps no key order and accepts null keys and values.
     */
    private final Map<String, String> extensions = new HashMap<String, String>();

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

    /**
     * There is no range check, so zero or a negative price is kept as is.
     */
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

    /**
     * A repeated key replaces the earlier value: putting ("a", "1") and then ("a", "2") leaves
     * a=2.
     */
    public void putExtensions(String key, String value) {
        extensions.put(key, value);
    }

    /**
     * Never null.
     */
    public Map<String, String> getExtensions() {
        // Returns the live map, so anything a caller changes through it changes this order's
        // extensions.
        return extensions;
    }
}
