/*
 * A plain holder that PayRequest copies field by field into the pay page's intent extras. Nothing
 * here checks the values.
 */
package com.kwai.opensdk.pay;

/**
 * An order placed on the order server, to be paid on the SDK's pay page. The price is in the
 * smallest unit of the coin.
 */
public class PayParams {
    private String orderId;
    private String productName;
    /**
     * An unset price stays 0, which the pay page shows as 0.
     */
    private int price;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }
}
