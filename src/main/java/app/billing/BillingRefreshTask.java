/*
 * Fetches the catalog and then restores transactions in the background, ignoring any error.
 */
package app.billing;

final class BillingRefreshTask implements Runnable {
   @Override
   public final void run() {
      try {
         BillingManager.verifyLicense();
         BillingManager.restorePurchases();
      } catch (Throwable ignored) {
         ;
      }

   }
}
