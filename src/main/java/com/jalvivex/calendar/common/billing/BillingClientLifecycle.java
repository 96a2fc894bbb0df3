/*
 * Keeps one shared billing client for the process. getInstance builds the single instance, which
 * passes itself to the lifecycle from w_2.m(); d() creates the client and c() may call b() on it.
 * A response code of 0 in i() starts queryPurchases, and a code-0 answer in j() marks purchases as
 * queried, informs the PurchaseListener and calls processPurchases. processPurchases sends each
 * purchase whose d() is false to acknowledgePurchase and posts the list to ownedPurchases and
 * purchases. An empty or null list also triggers queryProductDetails, whose answer in a() fills
 * skuDetails and builds billingFlowParams for launchBillingFlow.
 */
package com.jalvivex.calendar.common.billing;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.n_2;
import androidx.lifecycle.o_2;
import androidx.lifecycle.s_2;
import androidx.lifecycle.w_2;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.DebugLog;
import n1.d_2;
import n1.f_2;
import n1.g_2;
import n1.h_2;
import n1.i_2;

import purchase.PurchaseListener;
import purchase.PurchasesLiveData;

/**
 * Keeps a connection to the Billing service while the process is alive. It queries the
 * configured in-app products and the owned purchases, posts them to the public live data
 * fields, acknowledges new purchases and launches the billing flow.
 */

public class BillingClientLifecycle implements n_2,
    h_2, d_2, g_2, f_2,
    androidx.lifecycle.d_2 {
  /**
   * Static and set only once, by setSkuList. While it is null, queryProductDetails requests
   * nothing and a() posts no product details.
   */
  private static List skuList;
  /**
   * Assigned only in d(), so every method that calls into the client needs d() to have run first.
   */
  private a_2 billingClient;
  /**
   * Set in j() after a response code of 0 and cleared by resetPurchasesQueried. While it is true,
   * queryPurchases returns without querying.
   */
  private boolean purchasesQueried = false;
  /**
   * Stays null until a() gets code 0 with a non-null product list, so calling launchBillingFlow
   * before then passes null params.
   */
  private c_2 billingFlowParams = null;
  private Application application;
  private PurchaseListener purchaseListener = null;
  public PurchasesLiveData ownedPurchases = new PurchasesLiveData();
  public s_2 purchases = new s_2();
  public s_2 skuDetails = new s_2();

  /**
   * Creates and returns an instance of [BillingClientLifecycle].
   *
   * @return BillingClientLifecycle
   */
  public static BillingClientLifecycle getInstance(Application application) {
    // Double-checked locking. The volatile field lets the unlocked read skip the lock once the
    // instance exists. The application argument only matters on the call that builds the instance.
    if (BillingClientLifecycle.instance == null) {
      synchronized (BillingClientLifecycle.class) {
        if (BillingClientLifecycle.instance == null) {
          BillingClientLifecycle.instance = new BillingClientLifecycle(application);
        }
      }

      return BillingClientLifecycle.instance;
    }
    return instance;
  }

  private BillingClientLifecycle(Application application) {
    this.application = application;

    w_2.m().getLifecycle().a(this);
  }

  private static volatile BillingClientLifecycle instance;

  /**
   * Returns false for every list, so processPurchases posts each list it is given, null included.
   */
  private boolean isPurchaseListChanged(List list) {
    return false;
  }

  private void logDebug(String msg) {
    DebugLog.log("BillingLifecycle", msg);
  }

  private void processPurchases(List list) {
    String msg;
    // Example: with three purchases where one has d() false, acknowledgePurchase is called once
    // and both live data fields receive the three-item list.
    if ((list != null) && (list.size() > 0)) {
      int numPurchases = list.size();

      for (int i = 0; i < numPurchases; i++) {
        Purchase currentPurchase = (Purchase) list.get(i);
        if (!currentPurchase.d()) {
          acknowledgePurchase(currentPurchase.b());
        }
      }
      msg = "processPurchases: " + list.size() + " purchase(s)";
    } else {
      // no purchases: query the product details again
      queryProductDetails();
      msg = "processPurchases: with no purchases";
    }


    logDebug(msg);
    if (isPurchaseListChanged(list)) {
      logDebug("processPurchases: Purchase list has not changed");
    } else {
      ownedPurchases.l(list);
      purchases.l(list);
    }
  }

  /**
   * Only the first call takes effect. Collections.unmodifiableList wraps rather than copies, so
   * later changes to the passed ArrayList still show through.
   */
  public static void setSkuList(ArrayList skus) {
    if (skuList == null) {
      skuList = Collections.unmodifiableList(skus);
    }
  }

  public void acknowledgePurchase(String purchaseToken) {
    logDebug("acknowledgePurchase");
    // The callback only logs the response code and message, and only when DebugLog is enabled. The
    // result is not otherwise acted on.
    n1.a_2 params = n1.a_2.b().b(purchaseToken).a();
    billingClient.a(params, new n1.b_2() {
      @Override
      public void a(com.android.billingclient.api.d_2 billingResult) {
        int response = billingResult.b();
        String debugMessage = "";
        if (DebugLog.isEnabled()) {
          debugMessage = billingResult.a();
          logDebug("acknowledgePurchase: " + response + " " + debugMessage);
        }
      }
    });
  }

  public void resetPurchasesQueried() {
    this.purchasesQueried = false;
  }

  public int launchBillingFlow(Activity activity) {
    // billingFlowParams holds every product from the last non-null code-0 product-details answer,
    // or is null before one arrives.
    return launchBillingFlowWithParams(activity, billingFlowParams);
  }

  public int launchBillingFlowWithParams(Activity activity, c_2 params) {
    String debugMessage;
    // When c() returns false this only logs. The flow is still launched and its response code is
    // returned to the caller.
    if (!billingClient.c()) {
      logDebug("launchBillingFlow: BillingClient is not ready");
    }

    com.android.billingclient.api.d_2 billingResult = billingClient.d(activity, params);
    int response = billingResult.b();
    if (DebugLog.isEnabled()) {
      debugMessage = billingResult.a();
      logDebug("launchBillingFlow: BillingResponse " + response + " " + debugMessage);
    }

    return response;
  }

  public void queryProductDetails() {
    List params = new ArrayList();
    if (skuList == null) {
      return;
    }

    // Each SKU becomes one request entry of type inapp, so two SKUs give a two-entry request.
    for (int i = 0; i < skuList.size(); i++) {
      params.add(com.android.billingclient.api.f_2.b_2
          .a()
          .c("inapp")
          .b((String) skuList.get(i))
          .a());
    }

    com.android.billingclient.api.f_2 qparams = com.android.billingclient.api.f_2
        .a()
        .b(params)
        .a();
    billingClient.f(qparams, this);
  }

  public void queryPurchases() {
    // Both guards return silently. purchasesQueried is set only when an answer arrives, so calls
    // made before then each send a query.
    if (!billingClient.c()) {
      return;
    }

    if (purchasesQueried) {
      return;
    }

    logDebug("queryPurchases");
    i_2 params =
        i_2.a()
            .b("inapp")
            .a();
    billingClient.g(params, this);
  }

  public void setPurchaseListener(PurchaseListener listener) {
    this.purchaseListener = listener;
  }

  @Override
  public void b(@NonNull o_2 owner) {

  }

  @Override
  public void c(@NonNull o_2 owner) {
    if (this.billingClient.c()) {
      this.billingClient.b();
    }
  }

  @Override
  public void d(@NonNull o_2 owner) {
    // Each call builds a new client that replaces any earlier one. h(this) is called only when the
    // new client's c() returns false.
    this.billingClient = a_2
        .e(this.application)
        .c(this)
        .b()
        .a();
    if (!this.billingClient.c()) {
      this.billingClient.h(this);
    }
  }

  @Override
  public void e(final com.android.billingclient.api.d_2 responseCode,
                final List list) {
    String debugMessage = null;
    if (responseCode == null) {
      logDebug("onPurchasesUpdated: null BillingResult");
      return;
    }

    int purchaseResponse = responseCode.b();
    if (DebugLog.isEnabled()) {
      debugMessage = responseCode.a();
      logDebug(String.format("onPurchasesUpdated: %s %s", purchaseResponse, debugMessage));
    }
    switch (purchaseResponse) {
      // Code 0 hands the list to processPurchases and tells the listener whether a list came back.
      // An empty but non-null list still reports true, and a null list also queries product
      // details.
      case 0:
        if (list == null) {
          logDebug("onPurchasesUpdated: null purchase list");
          this.processPurchases((List) null);
          if (this.purchaseListener != null) {
            this.purchaseListener.onPurchasesUpdated(false);
          }
        } else {
          this.processPurchases(list);
          if (this.purchaseListener != null) {
            this.purchaseListener.onPurchasesUpdated(true);
          }
        }

        return;
      // Codes 1, 5 and 7 replace the message with fixed text that is logged below. Any other code
      // returns after the optional log above.
      case 1:
        debugMessage = "onPurchasesUpdated: User canceled the purchase";
        break;
      case 5:
        debugMessage = "onPurchasesUpdated: Developer error means that Google Play " + "does not " +
            "recognize the " +
            "configuration. If you are just getting started, " + "make sure you have " +
            "configured the application correctly in the " + "Google Play Console. The SKU " +
            "product ID must match and the APK you " + "are using must be signed with release " +
            "keys.";
        break;
      case 7:
        debugMessage = "onPurchasesUpdated: The user already owns this item";
        break;
      default:
        return;
    }

    logDebug(debugMessage);
  }

  @Override
  public void g(@NonNull o_2 owner) {

  }

  @Override
  public void h(@NonNull o_2 owner) {

  }

  @Override
  public void i(@NonNull com.android.billingclient.api.d_2 responseCode) {
    if (responseCode.b() == 0) {
      this.queryPurchases();
    }
  }

  @Override
  public void j(@androidx.annotation.NonNull com.android.billingclient.api.d_2 billingResult,
                @androidx.annotation.NonNull List list) {
    // On any other code nothing changes and purchasesQueried stays false, so a later
    // queryPurchases can try again.
    if (billingResult.b() == 0) {
      this.purchasesQueried = true;
      // The listener hears false for an empty list and true otherwise. processPurchases runs
      // either way, so an empty list also triggers queryProductDetails.
      if (list.size() == 0) {
        if (this.purchaseListener != null) {
          this.purchaseListener.onPurchasesQueried(false);
        }
      } else if (this.purchaseListener != null) {
        this.purchaseListener.onPurchasesQueried(true);
      }

      this.processPurchases(list);
    }
  }

  @Override
  public void k(@androidx.annotation.NonNull o_2 owner) {
  }

  @Override
  public void l() {

  }

  @Override
  public void a(com.android.billingclient.api.d_2 billingResult,
                List list) {
    int responseCode;
    String debugMessage = null;
    if (billingResult == null) {
      logDebug("onProductDetailsResponse: null BillingResult");
    } else {
      responseCode = billingResult.b();
      if (DebugLog.isEnabled()) {
        // With DebugLog disabled, debugMessage stays null and the log lines below print it as
        // null.
        debugMessage = billingResult.a();
      }

      switch (responseCode) {
        case -1:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
          logDebug("onProductDetailsResponse: " + responseCode + " " + debugMessage);
          break;
        case 0:
          logDebug("onProductDetailsResponse: " + responseCode + " " + debugMessage);
          if (skuList == null) {
            return;
          }

          int expectedSkuDetailsCount = skuList.size();
          // A null list posts an empty map and leaves billingFlowParams unchanged.
          if (list == null) {
            this.skuDetails.l(Collections.emptyMap());
            logDebug("onProductDetailsResponse: " + "Expected " + expectedSkuDetailsCount +
                ", " + "Found null SkuDetails. " + "Check to see if the SKUs you requested are " +
                "correctly published " + "in the Google Play Console.");
          } else {
            Map newSkuDetailsListMap = new HashMap();
            List products = new ArrayList();

            for (Object item : list) {
              e_2 productDetails = (e_2) item;
              logDebug(String.valueOf(productDetails));
              // Keyed by b(), so entries sharing a key overwrite each other and the map can end up
              // smaller than the list. products keeps every entry.
              newSkuDetailsListMap.put(productDetails.b(), productDetails);

              products.add(c_2.b_2
                  .a()
                  .b(productDetails)
                  .a());
            }

            this.skuDetails.l(newSkuDetailsListMap);
            int skuDetailsCount1 = newSkuDetailsListMap.size();
            // Example: requesting three SKUs and getting two details back logs Expected 3, Found
            // 2. The map and params are still kept.
            if (skuDetailsCount1 == expectedSkuDetailsCount) {
              logDebug("onProductDetailsResponse: Found " + skuDetailsCount1 + " SkuDetails");
            } else {
              logDebug("onProductDetailsResponse: " + "Expected " + expectedSkuDetailsCount + ", "
                  + "Found " + skuDetailsCount1 + " SkuDetails. " + "Check to see " +
                  "if the SKUs you requested are correctly published " + "in the Google Play " +
                  "Console.");
            }

            // Replaced on each non-null code-0 answer, covering all returned products, and read by
            // launchBillingFlow.
            this.billingFlowParams = c_2
                .a()
                .b(products)
                .a();
          }
          break;
        default:
          logDebug("onProductDetailsResponse: " + responseCode + " " + debugMessage);
      }
    }
  }
}
