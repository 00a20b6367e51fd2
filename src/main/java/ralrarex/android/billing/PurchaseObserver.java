package ralrarex.android.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the store's answers. Support checks are answered on the caller's thread, because
 * callers wait for them; purchase and restore answers arrive through the handler given here.
 */
public abstract class PurchaseObserver {
    private final Handler handler;

    public PurchaseObserver(Activity activity, Handler handler) {
        this.handler = handler;
    }

    public abstract void onPurchaseResponse(PurchaseRequest request, ResponseCode code);

    public abstract void onPurchaseStateChanged(PurchaseState state, String productId, long purchaseTime, String payload);

    public abstract void onRestoreResponse(ResponseCode code);

    public abstract void onCheckSupported(boolean supported, String type);

    final void post(Runnable answer) {
        handler.post(answer);
    }
}
