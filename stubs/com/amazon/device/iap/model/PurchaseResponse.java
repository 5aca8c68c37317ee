// Stand-in for the Amazon in-app purchasing SDK (not served here): the members the app calls.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    private final RequestStatus status;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus status, Receipt receipt) {
        this.status = status;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
