// Stand-in for outside code that can't be had: the app store's in-app billing service. It answers
// every support check at once as supported, answers every purchase unpaid (the user cancelled the
// checkout, which it cannot show) and restores nothing (no purchase is owned). Response codes are
// the store's: 0 OK, 1 user cancelled.
package store;

import android.app.Activity;

public final class BillingStore {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private BillingStore() {
    }

    public static int checkBillingSupported(String type) {
        return RESULT_OK;
    }

    public static int requestPurchase(Activity activity, String productId, String type, String payload) {
        return RESULT_USER_CANCELED;
    }

    public static int restoreTransactions() {
        return RESULT_OK;
    }
}
