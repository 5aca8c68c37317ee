// Stand-in for the Amazon in-app purchasing SDK (not served here): the members the app calls.
// Answers as a device without the Amazon Appstore: no user, nothing owned, purchases fail.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;

/** Answers on the main thread, through the registered listener. */
public final class PurchasingService {
    private static PurchasingListener listener;

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Returns nothing, unlike the SDK, which returns the RequestId that its answer carries.
     */
    public static void getUserData() {
        post(() -> listener.onUserDataResponse(new UserDataResponse(RequestStatus.NOT_SUPPORTED)));
    }

    public static void getPurchaseUpdates(boolean reset) {
        post(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(RequestStatus.SUCCESSFUL, new ArrayList<>())));
    }

    public static void purchase(String sku) {
        post(() -> listener.onPurchaseResponse(new PurchaseResponse(RequestStatus.FAILED, null)));
    }
}
