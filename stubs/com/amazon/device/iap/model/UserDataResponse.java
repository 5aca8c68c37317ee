// Stand-in for the Amazon in-app purchasing SDK (not served here): the members the app calls.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    private final RequestStatus status;

    public UserDataResponse(RequestStatus status) {
        this.status = status;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }
}
