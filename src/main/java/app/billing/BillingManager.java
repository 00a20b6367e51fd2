/*
 * Tracks in-app purchases through a single BillingManager that the billing service calls back
 * into. Requests go out through purchase(), and answers come back through onPurchaseResponse,
 * onPurchaseStateChanged, onRestoreResponse and onCheckSupported. Those callbacks update the
 * purchase list, the pending order keys and a persisted store, which saveState and loadState keep
 * as record 0 of resource 2. refresh() rebuilds this state and the item catalog. checkTimers()
 * compares two stored timestamps with the clock and starts a background BillingRefreshTask when
 * one of them runs out.
 */
package app.billing;

import android.app.Activity;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import app.core.Game;
import ralrarex.android.ads.AdBannerView;
import ralrarex.android.billing.BillingService;
import ralrarex.android.billing.PurchaseObserver;
import ralrarex.android.billing.PurchaseRequest;
import ralrarex.android.billing.PurchaseState;
import ralrarex.android.billing.ResponseCode;
import ralrarex.android.billing.ResponseHandler;
import ralrarex.android.data.ResourceLocator;
import ralrarex.android.util.DataIo;
import ralrarex.android.util.Localizer;
import ralrarex.android.util.SaveDecoder;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.AppConfig;

public final class BillingManager extends PurchaseObserver {
   private static String pendingToken = "";
   private static BillingManager instance = null;
   /**
    * Seconds since the refresh timestamp in store.longs[0], recomputed by checkTimers; reset to
    * zero before each computation.
    */
   public static long firstPeriodSeconds = 0L;
   /**
    * Seconds the pending keys have waited since store.longs[1], recomputed by checkTimers on each
    * scan.
    */
   public static long secondPeriodSeconds = 0L;
   public static final SaveDecoder[] noEntries = new SaveDecoder[0];
   public static final SaveDecoder[] noRecords = new SaveDecoder[0];
   /**
    * Default arrays handed to SaveDecoder by resetStore.
    */
   private static final int[] defaultCounters = new int[]{100, 0};
   private static final long[] defaultTimes = new long[]{0L, 0L};
   private static final String[] emptyNames = new String[0];
   private static final byte[][] defaultBlobs = new byte[2][0];
   /**
    * Set while saveState writes; other callers spin until it clears.
    */
   private static boolean saving = false;
   /**
    * Reserved test product ids; purchase() refuses these with an error instead of sending a
    * request.
    */
   public static final String[] testProductIds = new String[]{"android.test.purchased", "android.test.canceled", "android.test.refunded", "android.test.item_unavailable"};
   /**
    * Wall-clock millis of the last pending-key scan in checkTimers, which scans at most once per
    * 2000 ms.
    */
   private static long lastRefreshMillis = 0L;
   /**
    * These two flags make sure each support check is requested only once; the answers land in
    * inAppStatus and subsStatus.
    */
   private static boolean serviceStarted = false;
   private static boolean subsCheckStarted = false;
   /**
    * Keeps restorePurchases from issuing a second restore before onRestoreResponse clears it.
    */
   private static boolean restoreInFlight = false;
   /**
    * Set while verifyLicense runs; a call that sees it set returns false without fetching.
    */
   private static boolean checkInFlight = false;
   private BillingService billingService = null;
   /**
    * 0 means no answer yet, 1 supported, 2 not supported; onCheckSupported sets each status once.
    */
   private int inAppStatus = 0;
   private int subsStatus = 0;
   /**
    * Reset to 0 by purchase(); onPurchaseResponse sets 1 for RESULT_OK and 2 for any other code.
    */
   public int purchaseState = 0;
   /**
    * Reset by purchase() and set when any purchase state change arrives.
    */
   public boolean purchaseReceived = false;
   /**
    * Product and payload pairs of requests answered RESULT_OK whose state change has not been
    * matched yet; a key is removed when onPurchaseStateChanged or a stored purchase with the same
    * product id and payload matches it.
    */
   public Vector consumedKeys = new Vector();
   /**
    * PurchaseRecord list persisted as blob 0 of the store.
    */
   private Vector purchases = new Vector();
   /**
    * longs[0] starts the refresh window, longs[1] records when keys began pending, values[1] is
    * set to 1 after a successful restore, and blobs 0 and 1 hold the serialized purchases and
    * keys.
    */
   private SaveDecoder store = null;
   private String lastPayload = null;
   private Activity activity;
   private Handler handler;

   private BillingManager(Activity activity, Handler handler) {
      super(activity, handler);
      this.activity = activity;
      this.handler = handler;
      this.billingService = new BillingService();
      this.billingService.setContext(activity);
   }

   /**
    * Creates the singleton and registers it for responses only on the first call; later calls
    * return the existing instance and ignore their arguments.
    */
   public static BillingManager init(Activity activity, Handler handler) {
      if (instance == null) {
         instance = new BillingManager(activity, handler);
         ResponseHandler.register(instance);
      }

      return instance;
   }

   /**
    * Turns ads off globally and hides the banner, if one exists (visibility 4 is View.INVISIBLE).
    */
   public static void hideOverlay() {
      AdBannerView banner = AdBannerView.getInstance();
      AppConfig.adsEnabled = false;
      if (banner != null) {
         banner.setVisibility(4);
      }

   }

   /**
    * Adds the key unless one with the same product id and token is already listed, then restarts
    * the refresh timer and saves; save failures are swallowed, so the key stays in memory.
    */
   private synchronized void recordConsumed(OrderKey key) {
      boolean hasKey;
      if (key != null) {
         hasKey = true;
      } else {
         hasKey = false;
      }

      for(int i = 0; i < this.consumedKeys.size(); ++i) {
         OrderKey existing = (OrderKey)this.consumedKeys.elementAt(i);
         boolean same;
         if (hasKey && existing.productId.equals(key.productId) && existing.purchaseToken.equals(key.purchaseToken)) {
            same = true;
         } else {
            same = false;
         }

         if (same) {
            return;
         }
      }

      this.consumedKeys.add(key);

      // Stamping longs[0] with now restarts the 2400-second window that checkTimers checks.
      try {
         this.store.longs[0] = System.currentTimeMillis();
      } catch (Exception ignored) {
         ;
      }

      try {
         this.saveState();
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Reads the layout saveState writes: an int count, then for each record its product id, time,
    * signed data and state. On a read error the list is left empty and the error goes back to
    * loadState.
    */
   private void loadPurchases(byte[] data) {
      this.purchases = new Vector();

      try {
         ByteArrayInputStream stream = new ByteArrayInputStream(data);
         int count = DataIo.readInt(stream);

         for(int i = 0; i < count; ++i) {
            PurchaseRecord record = new PurchaseRecord(DataIo.readString(stream), DataIo.readLong(stream), DataIo.readString(stream), DataIo.readInt(stream));
            this.purchases.add(record);
         }

      } catch (Exception e) {
         this.purchases = new Vector();
         throw e;
      }
   }

   /**
    * Appends and saves only when no stored record matches on product id, time and signed data, so
    * a redelivered state change returns false and is not granted twice.
    */
   private boolean addPurchase(PurchaseRecord record) {
      boolean added = false;
      if (record != null) {
         for(int i = 0; i < this.purchases.size(); ++i) {
            if (((PurchaseRecord)this.purchases.elementAt(i)).matches(record)) {
               return added;
            }
         }

         this.purchases.add(record);

         try {
            this.saveState();
         } catch (Exception ignored) {
            ;
         }

         added = true;
      }

      return added;
   }

   /**
    * Returns true once a request has been handed to the billing service; the outcome arrives later
    * through the callbacks, which set the purchaseState and purchaseReceived fields reset here.
    * Item group 2 is sent as a subscription and any other group as a one-time purchase, each after
    * its support check, which blocks until answered.
    */
   public static boolean purchase(ItemEntry entry) {
      boolean started = false;
      String productId = entry.name;
      int billingType = entry.getItem().group;
      String payload = entry.describe();
      BillingManager manager = instance;
      if (manager != null && productId != null) {
         manager.purchaseState = 0;
         manager.purchaseReceived = false;
         if (isTestProduct(productId)) {
            AppConfig.showError("此产品不能出售");
         } else {
            manager.lastPayload = null;
            if (billingType == 2) {
               if (!isSubsSupported()) {
                  AppConfig.showError("不符合对应信息");
                  return started;
               }

               manager.billingService.requestSubscription(productId, payload);
            } else {
               if (!isInAppSupported()) {
                  AppConfig.showError("没有相应的收费");
                  return started;
               }

               manager.billingService.requestPurchase(productId, payload);
            }

            started = true;
         }
      }

      return started;
   }

   public static boolean isTestProduct(String productId) {
      boolean found = false;

      for(int i = 0; i < testProductIds.length; ++i) {
         boolean match = found;
         if (testProductIds[i].equals(productId)) {
            match = true;
         }

         found = match;
         if (match) {
            break;
         }
      }

      return found;
   }

   /**
    * Walks backwards so that removing an element does not skip the next one, and removes every key
    * with this product id and token; callers pass save as false when they save once after a batch.
    */
   private synchronized boolean removeConsumed(String productId, String payload, boolean save) {
      boolean removed = false;

      for(int i = this.consumedKeys.size() - 1; i >= 0; --i) {
         OrderKey key = (OrderKey)this.consumedKeys.elementAt(i);
         if (key.productId.equals(productId) && key.purchaseToken.equals(payload)) {
            this.consumedKeys.removeElementAt(i);
            removed = true;
         }
      }

      if (save) {
         try {
            this.saveState();
         } catch (Exception ignored) {
            ;
         }
      }

      return removed;
   }

   public static BillingManager getInstance() {
      return instance;
   }

   /**
    * Rebuilds the pending keys from an int count followed by key pairs; on failure the list is
    * emptied and the error goes back to loadState.
    */
   private synchronized void loadConsumed(byte[] data) {
      this.consumedKeys = new Vector();

      try {
         ByteArrayInputStream stream = new ByteArrayInputStream(data);
         int count = DataIo.readInt(stream);

         for(int i = 0; i < count; ++i) {
            this.consumedKeys.add(OrderKey.read(stream));
         }

      } catch (Exception e) {
         this.consumedKeys = new Vector();
         throw e;
      }
   }

   /**
    * At startup it creates the store record if the resource is empty and loads it. It drops
    * pending keys that a stored purchase already confirms and makes sure the catalog archive
    * exists. If in-app billing is supported and either no restore has been recorded or loading
    * failed, it fetches the catalog and restores transactions. Every error is swallowed.
    */
   public static void refresh() {
      boolean needsRestore = true;

      try {
         BillingManager manager = instance;
         if (manager != null) {
            manager.resetStore();
            ItemCatalog.reloadAll();
            // openStore is true only when it has just created the records, so defaults are written
            // before loading.
            if (manager.openStore()) {
               manager.saveState();
               ItemCatalog.saveArchive();
            }

            if (manager.loadState()) {
               for(int i = 0; i < manager.purchases.size(); ++i) {
                  PurchaseRecord record = (PurchaseRecord)manager.purchases.elementAt(i);
                  manager.removeConsumed(record.productId, record.signedData, false);
               }

               manager.saveState();
               needsRestore = false;
            } else {
               // An unreadable store is replaced by defaults, and needsRestore stays true.
               manager.resetStore();
               manager.saveState();
            }

            if (!ItemCatalog.restoreArchive()) {
               ItemCatalog.createArchive();
               ItemCatalog.saveArchive();
            }

            boolean inAppSupported = isInAppSupported();
            // Called only to start the subscription support check and wait for its answer; the
            // result is not used here.
            isSubsSupported();
            if (inAppSupported && (manager.store.values[1] == 0 || needsRestore)) {
               verifyLicense();
               restorePurchases();
            }
         }
      } catch (Throwable ignored) {
         ;
      }
   }

   /**
    * Runs two timers kept in the store. At most every 2000 ms it prunes pending keys that stored
    * purchases confirm and measures how long the rest have waited; after 300 seconds both timers
    * reset. Separately, once longs[0] is more than 2400 seconds old it is cleared. Either case
    * starts a BillingRefreshTask thread if in-app billing is supported.
    */
   public static void checkTimers() {
      boolean refreshNeeded = false;
      BillingManager manager = instance;
      if (manager != null) {
         timers: {
            long now;
            try {
               now = System.currentTimeMillis();
               // Example: with lastRefreshMillis 10000 and now 12500, the 2500 ms gap passes; at
               // 11500 the scan is skipped, but the refresh timer below still runs.
               if (2000L < System.currentTimeMillis() - lastRefreshMillis) {
                  secondPeriodSeconds = 0L;
                  lastRefreshMillis = System.currentTimeMillis();
                  boolean removed = false;

                  for(int i = 0; i < manager.purchases.size(); ++i) {
                     PurchaseRecord record = (PurchaseRecord)manager.purchases.elementAt(i);
                     if (manager.removeConsumed(record.productId, record.signedData, false)) {
                        removed = true;
                     }
                  }

                  if (removed) {
                     manager.saveState();
                  }

                  // With no pending keys the waiting stamp is cleared; the first scan that sees
                  // keys sets it, and later scans measure from it.
                  if (manager.consumedKeys.size() <= 0) {
                     if (manager.store.longs[1] != 0L) {
                        manager.store.longs[1] = 0L;
                        manager.saveState();
                     }
                  } else if (manager.store.longs[1] == 0L) {
                     manager.store.longs[1] = now;
                     manager.saveState();
                  } else {
                     // Math.abs keeps the age positive if the clock moved backwards. Example: a
                     // stamp of 1000000 and now 1301000 give 301 seconds, so a refresh is
                     // requested.
                     long pending = secondPeriodSeconds = Math.abs(now - manager.store.longs[1]) / 1000L;
                     // unconfirmed purchases older than 300 s: reset both timers
                     if (300L < pending) {
                        refreshNeeded = true;

                        try {
                           manager.store.longs[1] = 0L;
                           manager.store.longs[0] = 0L;
                           manager.saveState();
                        } catch (Exception e) {
                           // Breaking out still reaches the refresh check after the block, so a
                           // failed save does not cancel the refresh.
                           break timers;
                        }
                     }
                  }
               }
            } catch (Exception e) {
               break timers;
            }

            long elapsed;
            try {
               firstPeriodSeconds = 0L;
               // An unset refresh stamp is only started; no refresh happens this round.
               if (manager.store.longs[0] == 0L) {
                  manager.store.longs[0] = now;
                  manager.saveState();
                  break timers;
               }

               // Example: a start of 0 ms and now 2401000 ms give 2401 seconds, which is above
               // 2400.
               elapsed = firstPeriodSeconds = Math.abs(now - manager.store.longs[0]) / 1000L;
            } catch (Exception e) {
               break timers;
            }

            // periodic refresh every 2400 s
            if (2400L < elapsed) {
               refreshNeeded = true;

               try {
                  // Clearing the stamp makes the next call start a new window from that moment.
                  manager.store.longs[0] = 0L;
                  manager.saveState();
               } catch (Exception ignored) {
                  ;
               }
            }
         }

         // Runs off the calling thread because both steps can block: verifyLicense fetches over
         // the network, and the support checks wait for callbacks.
         if (refreshNeeded && isInAppSupported()) {
            try {
               (new Thread(new BillingRefreshTask())).start();
            } catch (Throwable ignored) {
               ;
            }
         }
      }
   }

   /**
    * Issues at most one restore at a time; the flag stays set until onRestoreResponse arrives.
    */
   public static void restorePurchases() {
      if (!restoreInFlight) {
         BillingManager manager = instance;
         if (manager != null && isInAppSupported()) {
            restoreInFlight = true;
            manager.billingService.restoreTransactions();
         }
      }

   }

   public static void register() {
      ResponseHandler.register(instance);
   }

   /**
    * Unregisters the callbacks, unbinds the service and drops the singleton so that init can build
    * a new one, then sleeps one second before returning.
    */
   public static void dispose() {
      if (instance != null) {
         ResponseHandler.unregister();
         if (instance != null) {
            instance.billingService.unbind();
         }

         instance = null;

         try {
            Thread.yield();
            Thread.sleep(1000L);
         } catch (InterruptedException ignored) {
            ;
         }
      }

   }

   /**
    * Fetches a status text from address 0. When ItemCatalog.loadStatus returns true or no item
    * data is archived, it also fetches item data from address 1 and saves it to the archive. Items
    * load only if the status for the current language (Japanese in slot 0, English in slot 1) is
    * "ok"; otherwise the catalog is emptied and the status text is shown. A reply of "NG" or any
    * error clears the catalog and returns false.
    */
   public static synchronized boolean verifyLicense() {
      boolean loaded = false;
      if (!checkInFlight) {
         checkInFlight = true;

         try {
            String status = StringUtil.fetch(AppConfig.getAddress(0));
            if (status.equals("NG")) {
               throw new Exception();
            }

            if (ItemCatalog.loadStatus(status) || ItemCatalog.archive.texts[0].length() <= 0) {
               String itemData = StringUtil.fetch(AppConfig.getAddress(1));
               if (itemData.equals("NG")) {
                  throw new Exception();
               }

               ItemCatalog.archive.texts[0] = itemData;
               ItemCatalog.saveArchive();
            }

            if (Localizer.isJapanese() && ItemCatalog.statusTexts[0].equals("ok") || Localizer.isEnglish() && ItemCatalog.statusTexts[1].equals("ok")) {
               ItemCatalog.loadItems(ItemCatalog.archive.texts[0]);
            } else {
               ItemCatalog.groupedEntries = new ItemEntry[0][];
               ItemCatalog.items = new ItemInfo[0];
               AppConfig.showInfo(Localizer.isJapanese() ? ItemCatalog.statusTexts[0] : ItemCatalog.statusTexts[1]);
            }

            loaded = true;
         } catch (Throwable e) {
            ItemCatalog.clearAll();
         } finally {
            checkInFlight = false;
         }
      }

      return loaded;
   }

   /**
    * Returns false when resource 2 already has records. Otherwise it adds two empty records,
    * resets the store and returns true so the caller writes defaults; the resource is closed in
    * both cases.
    */
   private boolean openStore() {
      ResourceLocator locator = null;

      try {
         locator = ResourceLocator.open(2);
         if (locator.count() != 0) {
            return false;
         }

         locator.addRecord();
         locator.addRecord();
         this.resetStore();
      } finally {
         if (locator != null) {
            ResourceLocator.close();
         }

      }

      return true;
   }

   private void resetStore() {
      this.store = new SaveDecoder(noRecords, defaultCounters, defaultTimes, emptyNames, defaultBlobs);
   }

   /**
    * Serializes the purchases into blob 0 and the pending keys into blob 1, then writes the whole
    * store to record 0. The saving flag is cleared in finally, so a failed write does not block
    * later saves.
    */
   private synchronized void saveState() throws IOException {
      // Waits for a save running on another thread to finish.
      while(saving) {
         Thread.yield();
      }

      if (!saving) {
         saving = true;
      }

      ResourceLocator locator = null;

      try {
         locator = ResourceLocator.open(2);
         byte[][] blobs = this.store.blobs;
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataIo.writeInt(stream, this.purchases.size());

         for(int i = 0; i < this.purchases.size(); ++i) {
            PurchaseRecord record = (PurchaseRecord)this.purchases.elementAt(i);
            DataIo.writeString(stream, record.productId);
            DataIo.writeLong(stream, record.purchaseTime);
            // Null signed data is stored as an empty string, so the reader always finds a string.
            DataIo.writeString(stream, record.signedData == null ? "" : record.signedData);
            DataIo.writeInt(stream, record.state);
         }

         blobs[0] = stream.toByteArray();
         this.store.blobs[1] = this.serializeConsumed();
         locator.write(0, this.store.toBytes());
      } finally {
         if (locator != null) {
            ResourceLocator.close();
         }

         saving = false;
      }
   }

   /**
    * Returns true only when record 0 exists and the store, purchases and keys all decode. An empty
    * resource, a decode error or running out of memory all give false, and refresh then falls back
    * to defaults.
    */
   private boolean loadState() {
      boolean loaded = true;
      ResourceLocator locator = null;

      try {
         locator = ResourceLocator.open(2);
         if (locator.count() != 0) {
            byte[] data = ResourceLocator.getFrames(2, 0);
            this.resetStore();
            this.store.decode(data);
            this.loadPurchases(this.store.blobs[0]);
            this.loadConsumed(this.store.blobs[1]);
            return loaded;
         } else {
            throw new Exception("存档数据不存在");
         }
      } catch (OutOfMemoryError e) {
         // 处理内存不足异常
         return false;
      } catch (Exception e) {
         // 处理其他异常
         return false;
      } finally {
         if (locator != null) {
            ResourceLocator.close();
         }
      }
   }

   /**
    * Requests the support check once, then polls every 100 ms until onCheckSupported records an
    * in-app answer; status 1 means supported and 2 means not.
    */
   private static boolean isInAppSupported() {
      BillingManager manager = instance;
      if (manager != null) {
         boolean supported;
         if (!serviceStarted) {
            serviceStarted = true;
            manager.billingService.checkBillingSupported();
         }

         // wait for the answer delivered through onCheckSupported
         while(true) {
            if (manager.inAppStatus != 0) {
               if (manager.inAppStatus == 1) {
                  supported = true;
               } else {
                  supported = false;
               }
               break;
            }

            try {
               Thread.yield();
               Thread.sleep(100L);
            } catch (Exception ignored) {
               ;
            }
         }

         return supported;
      } else {
         return false;
      }
   }

   /**
    * Same wait pattern as isInAppSupported, but reading subsStatus for the subscription answer.
    */
   private static boolean isSubsSupported() {
      BillingManager manager = instance;
      if (manager != null) {
         boolean supported;
         if (!subsCheckStarted) {
            subsCheckStarted = true;
            manager.billingService.checkSubscriptionSupported();
         }

         // wait for the answer delivered through onCheckSupported
         while(true) {
            if (manager.subsStatus != 0) {
               if (manager.subsStatus == 1) {
                  supported = true;
               } else {
                  supported = false;
               }
               break;
            }

            try {
               Thread.yield();
               Thread.sleep(100L);
            } catch (Exception ignored) {
               ;
            }
         }

         return supported;
      } else {
         return false;
      }
   }

   /**
    * Writes the count, then each key's product id and token, which is the layout loadConsumed and
    * OrderKey.read expect.
    */
   private synchronized byte[] serializeConsumed() throws IOException {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataIo.writeInt(stream, this.consumedKeys.size());

      for(int i = 0; i < this.consumedKeys.size(); ++i) {
         OrderKey key = (OrderKey)this.consumedKeys.elementAt(i);
         DataIo.writeString(stream, key.productId);
         DataIo.writeString(stream, key.purchaseToken);
      }

      return stream.toByteArray();
   }

   private synchronized void clearConsumed() {
      this.consumedKeys.removeAllElements();
   }

   @Override
   public final void onPurchaseResponse(PurchaseRequest request, ResponseCode code) {
      this.purchaseState = 2;
      if (code == ResponseCode.RESULT_OK) {
         this.purchaseState = 1;
         this.recordConsumed(new OrderKey(request.productId, request.payload));
      } else if (code == ResponseCode.RESULT_USER_CANCELED) {
         ;
      } else if (code == ResponseCode.RESULT_DEVELOPER_ERROR) {
         this.store.values[1] = 0;

         try {
            this.saveState();
         } catch (Exception ignored) {
            ;
         }
      }

   }

   @Override
   public final void onPurchaseStateChanged(PurchaseState state, String productId, long purchaseTime, String payload) {
      this.purchaseReceived = true;
      PurchaseRecord record = new PurchaseRecord(productId, purchaseTime, payload, state.ordinal());
      this.removeConsumed(record.productId, record.signedData, true);
      if (state == PurchaseState.PURCHASED) {
         // The payload is tab-separated, and its first two fields are parsed as the numbers
         // findItem takes; a non-numeric field makes Integer.parseInt throw out of the callback.
         String[] parts = record.splitData();
         ItemInfo info;
         if (parts != null) {
            info = ItemCatalog.findItem(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
         } else {
            info = null;
         }

         if (info != null && ItemInfo.isAdFree(info.type)) {
            hideOverlay();
         }

         // addPurchase runs first, so the record is stored even when the game is not running; only
         // a first-time record reaches onItemPurchased.
         if (this.addPurchase(record) && Game.isActive() && payload != null && payload.length() > 0) {
            Game game = Game.getInstance();
            String[] itemParts = record.splitData();
            ItemInfo purchased;
            if (itemParts != null) {
               purchased = ItemCatalog.findItem(Integer.parseInt(itemParts[0]), Integer.parseInt(itemParts[1]));
            } else {
               purchased = null;
            }

            if (purchased != null) {
               game.onItemPurchased(purchased);
            }
         }
      } else {
         // The new state ordinal overwrites every matching stored record; a record that was never
         // stored is not added here.
         for(int i = 0; i < this.purchases.size(); ++i) {
            PurchaseRecord existing = (PurchaseRecord)this.purchases.elementAt(i);
            if (existing.matches(record)) {
               int previousState = existing.state;
               existing.state = state.ordinal();
            }
         }

         try {
            this.saveState();
         } catch (Exception ignored) {
            ;
         }
      }

   }

   @Override
   public final void onRestoreResponse(ResponseCode code) {
      restoreInFlight = false;
      if (code == ResponseCode.RESULT_OK) {
         this.store.values[1] = 1;
         this.store.longs[0] = 0L;
         this.clearConsumed();

         try {
            this.saveState();
         } catch (Exception ignored) {
            ;
         }
      }

   }

   @Override
   public final void onCheckSupported(boolean supported, String type) {
      try {
         int yes = 1;
         if (type != null && "inapp".equals(type) && this.inAppStatus == 0) {
            this.inAppStatus = supported ? 1 : 2;
         }

         if (type != null && "subs".equals(type) && this.subsStatus == 0) {
            this.subsStatus = !supported ? 2 : yes;
         }
      } catch (Exception ignored) {
         ;
      }
   }

   /**
    * True when a stored record has the entry's name as product id and its describe() text as
    * signed data, whatever the record's state.
    */
   public final boolean isPurchased(ItemEntry entry) {
      int i = 0;

      boolean found;
      while(true) {
         if (i >= this.purchases.size()) {
            found = false;
            break;
         }

         PurchaseRecord record = (PurchaseRecord)this.purchases.elementAt(i);
         if (record.productId.equals(entry.name) && record.signedData.equals(entry.describe())) {
            found = true;
            break;
         }

         ++i;
      }

      return found;
   }

   /**
    * True while a pending key with the entry's name and describe() text is listed.
    */
   public final boolean isConsumed(ItemEntry entry) {
      String productId = entry.name;
      String payload = entry.describe();
      int i = 0;

      boolean found;
      while(true) {
         if (i >= this.consumedKeys.size()) {
            found = false;
            break;
         }

         OrderKey key = (OrderKey)this.consumedKeys.elementAt(i);
         if (key.productId.equals(productId) && key.purchaseToken.equals(payload)) {
            found = true;
            break;
         }

         ++i;
      }

      return found;
   }

   /**
    * Keeps only the records whose state equals the ordinal of PurchaseState.PURCHASED.
    */
   public final Vector getPurchasedRecords() {
      Vector result = new Vector();

      for(int i = 0; i < this.purchases.size(); ++i) {
         PurchaseRecord record = (PurchaseRecord)this.purchases.elementAt(i);
         if (record.state == PurchaseState.PURCHASED.ordinal()) {
            result.add(record);
         }
      }

      return result;
   }

   /**
    * Lists each record's product and state, then the first two tab fields of its signed data and
    * its purchase time. Calendar fields 1, 2, 5, 11 and 12 are year, zero-based month, day, hour
    * and minute, and minutes are not padded, so 9:05 prints as 9:5.
    */
   public final String describePurchases() {
      String text = "没有购买记录";
      if (0 < this.purchases.size()) {
         text = "购买信息\n";
      }

      for(int i = 0; i < this.purchases.size(); ++i) {
         PurchaseRecord record = (PurchaseRecord)this.purchases.elementAt(i);
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(record.purchaseTime);
         String date = calendar.get(1) + "/" + (calendar.get(2) + 1) + "/" + calendar.get(5) + " " + calendar.get(11) + ":" + calendar.get(12);
         String[] fields = StringUtil.split(record.signedData, "\t");
         String stateLine = record.productId + ":state=" + record.state + "\n";
         String entry = stateLine + "type=" + fields[0] + " ID=" + fields[1] + " " + date + "\n";
         text = text + entry + "\n";
      }

      return text;
   }
}
