// Stand-in for the Play billing library's client (not served here). It answers unpaid: it reports
// no purchases and no SKU details, and a purchase flow ends with no purchase. Only a test's own call
// to the static test hooks below can make it report a purchase or a SKU's price; no app code calls
// them. Its callbacks arrive on the main thread, after the call that asked for them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

public class BillingClient {

  public interface SkuType {
    String INAPP = "inapp";
  }

  public interface BillingResponse {
    int OK = 0;
    int USER_CANCELED = 1;
  }

  private static final List<Purchase> testPurchases = new ArrayList<>();
  private static final List<SkuDetails> testSkuDetails = new ArrayList<>();
  private static int launchedFlows;

  /** Test hook: the purchases that queryPurchases reports from now on. */
  public static void setTestPurchases(List<Purchase> purchases) {
    testPurchases.clear();
    testPurchases.addAll(purchases);
  }

  /** Test hook: the SKU details that querySkuDetailsAsync knows from now on. */
  public static void setTestSkuDetails(List<SkuDetails> skuDetails) {
    testSkuDetails.clear();
    testSkuDetails.addAll(skuDetails);
  }

  /** Test hook: how many purchase flows were launched. */
  public static int getLaunchedFlowCount() {
    return launchedFlows;
  }

  /** Test hook: back to unpaid, with no flow launched. */
  public static void resetForTest() {
    testPurchases.clear();
    testSkuDetails.clear();
    launchedFlows = 0;
  }

  public static Builder newBuilder(Context context) {
    return new Builder();
  }

  public static final class Builder {
    private PurchasesUpdatedListener listener;

    public Builder setListener(PurchasesUpdatedListener listener) {
      this.listener = listener;
      return this;
    }

    /**
     * Builds even without a listener; the library's build throws IllegalArgumentException when
     * none was set.
     */
    public BillingClient build() {
      return new BillingClient(listener);
    }
  }

  private final PurchasesUpdatedListener listener;
  private final Handler handler = new Handler(Looper.getMainLooper());

  private BillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  public void startConnection(final BillingClientStateListener stateListener) {
    // Always reports OK; the library binds to the Play Store service and can report failures such
    // as billing being unavailable.
    handler.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
  }

  /** Callbacks not yet delivered are dropped. */
  public void endConnection() {
    handler.removeCallbacksAndMessages(null);
  }

  /** The flow ends as if the user left it: no purchase. */
  public int launchBillingFlow(Activity activity, BillingFlowParams params) {
    launchedFlows++;
    handler.post(() -> listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
    return BillingResponse.OK;
  }

  public Purchase.PurchasesResult queryPurchases(String skuType) {
    return new Purchase.PurchasesResult(BillingResponse.OK, new ArrayList<>(testPurchases));
  }

  /**
   * The SKU type is ignored; the library queries for the type the params name.
   */
  public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
    final List<SkuDetails> found = new ArrayList<>();
    for (SkuDetails details : testSkuDetails) {
      if (params.getSkusList().contains(details.getSku())) {
        found.add(details);
      }
    }
    handler.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, found));
  }
}
