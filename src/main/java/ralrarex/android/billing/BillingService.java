/*
 * Forwards billing requests to BillingStore and hands each result straight to ResponseHandler,
 * which relays it to the registered observer. setContext must come before a purchase, since
 * request passes the stored activity to the store; unbind sets it back to null.
 */
package ralrarex.android.billing;

import android.app.Activity;

import store.BillingStore;

/**
 * The client of the store's billing service. Each request goes to the store, and the store's
 * answer goes to the registered observer through ResponseHandler.
 */
public class BillingService {
    private Activity context = null;

    public void setContext(Activity context) {
        this.context = context;
    }

    /**
     * Support is reported as a boolean: any result other than RESULT_OK counts as unsupported.
     */
    public void checkBillingSupported() {
        ResponseHandler.checkSupportedResponse(BillingStore.checkBillingSupported("inapp") == BillingStore.RESULT_OK, "inapp");
    }

    public void checkSubscriptionSupported() {
        ResponseHandler.checkSupportedResponse(BillingStore.checkBillingSupported("subs") == BillingStore.RESULT_OK, "subs");
    }

    public void requestPurchase(String productId, String payload) {
        request(productId, "inapp", payload);
    }

    public void requestSubscription(String productId, String payload) {
        request(productId, "subs", payload);
    }

    private void request(String productId, String type, String payload) {
        // The store's integer answer indexes ResponseCode by ordinal, so it must lie in 0-2; any
        // other value throws ArrayIndexOutOfBoundsException.
        int code = BillingStore.requestPurchase(context, productId, type, payload);
        ResponseHandler.purchaseResponse(new PurchaseRequest(productId, payload), ResponseCode.values()[code]);
    }

    public void restoreTransactions() {
        ResponseHandler.restoreResponse(ResponseCode.values()[BillingStore.restoreTransactions()]);
    }

    public void unbind() {
        context = null;
    }
}
