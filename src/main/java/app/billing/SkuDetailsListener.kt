package app.billing

import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import java.util.Currency

/**
 * Handles the response from getting SkuDetails and stores
 * the currency and price of each SKU on the presenter.
 */
internal class SkuDetailsListener(private val presenter: BillingPresenter) : SkuDetailsResponseListener {
    override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: List<SkuDetails>?) {
        // A null list is ignored; with several SKUs, the last one's values remain. Prices are in
        // micros, e.g. 990000 for 0.99.
        skuDetailsList?.forEach { skuDetails ->
            presenter.currency = Currency.getInstance(skuDetails.priceCurrencyCode)
            presenter.billingPrice = skuDetails.priceAmountMicros
        }
    }
}
