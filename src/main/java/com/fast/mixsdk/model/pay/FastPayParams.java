/*
 * A game's pay request: the product, its price in fen, the role and server that buy it, and the
 * game's own order ID, which travels with the order.
 */
package com.fast.mixsdk.model.pay;

/**
 * A plain mutable bean with no checks: unset strings stay null and price stays 0 until set.
 */
public class FastPayParams {

    private String productId;
    private String productName;
    private String productDesc;
    /**
     * Price in fen, so 600 means 6.00 yuan; an int tops out at 2147483647 fen, about 21.47 million
     * yuan.
     */
    private int price;
    private String serverId;
    private String roleId;
    private String orderID;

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
     * Takes any int, zero or negative included, without checking.
     */
    public void setPrice(int price) {
        this.price = price;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getOrderID() {
        return orderID;
    }

    /**
     * Stored as given; nothing here checks it for null, empty or uniqueness, so any such rule is
     * the caller's.
     */
    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    @Override
    public String toString() {
        // Leaves out productDesc, and a null field prints as the word null.
        return "FastPayParams{productId=" + productId + ", productName=" + productName
                + ", price=" + price + ", serverId=" + serverId + ", roleId=" + roleId
                + ", orderID=" + orderID + "}";
    }
}
