/*
 * Copies SKU details into two fields on the activity.
 */
package com.quavaria.image.features.annoimage

import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import java.util.Currency

/**
 * Stores the SKU's currency and price (in micros) on the activity for the checkout and purchase
 * events, as SkuDetailsListener does for the presenter.
 */
internal class BillingSkuListener(private val activity: AnnotateImageActivity) : SkuDetailsResponseListener {

  override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?) {
    // The response code is not checked. Each SKU overwrites the one before, so with several SKUs
    // the last one's values remain; a null list changes nothing.
    skuDetailsList?.forEach { skuDetails ->
      activity.billingCurrency = Currency.getInstance(skuDetails.priceCurrencyCode)
      activity.billingPrice = skuDetails.priceAmountMicros
    }
  }
}
