/*
 * Plain bean with one getter and one setter for each of its 22 fields and no validation.
 * Statics.logPayFuncCall reads productId and price from it to tag the pay session, and toString
 * renders every field on one line.
 */
package com.kwai.opensdk.allin.client.model;

/**
 * An order the game asks to pay: role, server and product data, the price (in the smallest unit
 * of the coin), where the server notifies the result, and the extension the game gets back.
 * The SDK fills in app id, channel, user ip and sign; {@code data} is the server-created order
 * handed to the channel's payment.
 */
public class PayModel {
    private String appID;
    private String channel;
    private String roleId;
    private String roleName;
    private String roleLevel;
    private String serverId;
    private String serverName;
    private String productId;
    private String productName;
    private String productDesc;
    /**
     * Stored as an int and never checked. Statics logs it through String.valueOf, so an unset
     * price reports as 0.
     */
    private int price;
    /**
     * Name of the coin whose smallest unit price is counted in.
     */
    private String coinName;
    /**
     * Where the server notifies the result; it is stored as given and never checked to be a URL.
     */
    private String payNotifyUrl;
    private String userIp;
    private String extension;
    private String sign;
    private String orderId;
    /**
     * Opaque order payload; this class stores and prints it but never parses it.
     */
    private String data;
    private String pointId;
    /**
     * Kept as a String, while productNum is an int; nothing here converts between them.
     */
    private String pointCount;
    /**
     * Defaults to 0 when setProductNum is never called.
     */
    private int productNum;
    /**
     * Error text stored on the order itself, apart from the code and message pair that
     * AllInPayListener.onError reports.
     */
    private String errorMsg;

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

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
     * No range check is made: zero or negative values are stored as given.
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

    public String getPayNotifyUrl() {
        return payNotifyUrl;
    }

    public void setPayNotifyUrl(String payNotifyUrl) {
        this.payNotifyUrl = payNotifyUrl;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getData() {
        return data;
    }

    /**
     * The setter replaces any earlier payload on this same object, so one PayModel reused for a
     * second order keeps only the latest data.
     */
    public void setData(String data) {
        this.data = data;
    }

    public String getPointId() {
        return pointId;
    }

    public void setPointId(String pointId) {
        this.pointId = pointId;
    }

    public String getPointCount() {
        return pointCount;
    }

    public void setPointCount(String pointCount) {
        this.pointCount = pointCount;
    }

    public int getProductNum() {
        return productNum;
    }

    public void setProductNum(int productNum) {
        this.productNum = productNum;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        // Builds one line in field declaration order. Unset strings print as null and unset ints
        // as 0, for example PayModel{appID=null, ..., price=0, ..., productNum=0, errorMsg=null}.
        // The sign, user ip and order data appear as stored, so any log line built from this text
        // holds them too.
        return "PayModel{"
                + "appID=" + appID
                + ", channel=" + channel
                + ", roleId=" + roleId
                + ", roleName=" + roleName
                + ", roleLevel=" + roleLevel
                + ", serverId=" + serverId
                + ", serverName=" + serverName
                + ", productId=" + productId
                + ", productName=" + productName
                + ", productDesc=" + productDesc
                + ", price=" + price
                + ", coinName=" + coinName
                + ", payNotifyUrl=" + payNotifyUrl
                + ", userIp=" + userIp
                + ", extension=" + extension
                + ", sign=" + sign
                + ", orderId=" + orderId
                + ", data=" + data
                + ", pointId=" + pointId
                + ", pointCount=" + pointCount
                + ", productNum=" + productNum
                + ", errorMsg=" + errorMsg
                + "}";
    }
}
