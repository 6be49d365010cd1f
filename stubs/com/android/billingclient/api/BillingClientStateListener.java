// Stand-in for the Play billing library's connection listener (not served here).
package com.android.billingclient.api;

/**
 * Lacks the library's onBillingServiceDisconnected callback.
 */
public interface BillingClientStateListener {
  void onBillingSetupFinished(int responseCode);
}
