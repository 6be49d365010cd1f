// Stand-in for the Play billing library's purchase listener (not served here).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
  void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
