/*
 * Holds the single observer in a static field, and register replaces any earlier one. Every method
 * synchronizes on the class, so registering and relaying don't interleave. Support checks call the
 * observer directly, while purchase and restore answers are posted through the observer's handler.
 */
package ralrarex.android.billing;

/**
 * Passes the store's answers to the one registered observer. Answers that come while no observer
 * is registered are dropped.
 */
public final class ResponseHandler {
    private static PurchaseObserver observer = null;

    private ResponseHandler() {
    }

    public static synchronized void register(PurchaseObserver purchaseObserver) {
        observer = purchaseObserver;
    }

    public static synchronized void unregister() {
        observer = null;
    }

    static synchronized void checkSupportedResponse(boolean supported, String type) {
        if (observer != null) {
            observer.onCheckSupported(supported, type);
        }
    }

    static synchronized void purchaseResponse(final PurchaseRequest request, final ResponseCode code) {
        // The observer is copied into a final local so the posted Runnable still reaches this
        // observer even if unregister runs before the handler delivers it.
        final PurchaseObserver target = observer;
        if (target != null) {
            target.post(new Runnable() {
                public void run() {
                    target.onPurchaseResponse(request, code);
                }
            });
        }
    }

    static synchronized void restoreResponse(final ResponseCode code) {
        final PurchaseObserver target = observer;
        if (target != null) {
            target.post(new Runnable() {
                public void run() {
                    target.onRestoreResponse(code);
                }
            });
        }
    }
}
