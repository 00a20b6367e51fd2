/*
 * Keeps one purchase as the billing service delivered it, with a mutable state ordinal so that
 * later changes can update it. matches() treats two records as the same purchase when product id,
 * time and signed data all agree. splitData() splits the signed data on tabs and returns null when
 * it is null or empty.
 */
package app.billing;

import ralrarex.android.util.StringUtil;

public final class PurchaseRecord {
   public final String productId;
   public final long purchaseTime;
   public final String signedData;
   public int state;

   public PurchaseRecord(String productId, long purchaseTime, String signedData, int state) {
      this.productId = productId;
      this.purchaseTime = purchaseTime;
      this.signedData = signedData;
      this.state = state;
   }

   public final boolean matches(PurchaseRecord other) {
      boolean same;
      if (other != null && this.productId.equals(other.productId) && this.purchaseTime == other.purchaseTime && this.signedData.equals(other.signedData)) {
         same = true;
      } else {
         same = false;
      }

      return same;
   }

   public final String[] splitData() {
      String[] parts;
      if (this.signedData != null && 0 < this.signedData.length()) {
         parts = StringUtil.split(this.signedData, "\t", true);
      } else {
         parts = null;
      }

      return parts;
   }
}
