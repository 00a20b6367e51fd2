/*
 * Holds a product id and payload pair used as a pending order key; read() takes two strings in the
 * order BillingManager writes them.
 */
package app.billing;

import java.io.InputStream;

import ralrarex.android.util.DataIo;

public final class OrderKey {
   public String productId = "";
   public String purchaseToken = "";

   private OrderKey() {
   }

   public OrderKey(String productId, String purchaseToken) {
      this.productId = productId;
      this.purchaseToken = purchaseToken;
   }

   public static OrderKey read(InputStream stream) {
      OrderKey key = new OrderKey();
      key.productId = DataIo.readString(stream);
      key.purchaseToken = DataIo.readString(stream);
      return key;
   }
}
