package ralrarex.android.billing;

/**
 * One purchase request as sent to the store; its answer carries it back to the observer.
 */
public class PurchaseRequest {
    public final String productId;
    public final String payload;

    public PurchaseRequest(String productId, String payload) {
        this.productId = productId;
        this.payload = payload;
    }
}
