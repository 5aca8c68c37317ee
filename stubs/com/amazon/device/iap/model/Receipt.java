// Stand-in for the Amazon in-app purchasing SDK (not served here): the members the app calls.
package com.amazon.device.iap.model;

public final class Receipt {
    private final String receiptId;
    private final String sku;

    public Receipt(String receiptId, String sku) {
        this.receiptId = receiptId;
        this.sku = sku;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }
}
