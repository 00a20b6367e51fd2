package ralrarex.android.billing;

/**
 * The state of a purchase. Callers store it by ordinal, so the order must not change.
 */
public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED
}
