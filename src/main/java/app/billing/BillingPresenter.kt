/*
 * Drives a single in-app purchase of the premium SKU and reports it to analytics. The wrapper
 * calls back onBillingSetupFinished, which queries the SKU's details, and SkuDetailsListener then
 * writes currency and billingPrice here. onToolSelected starts the purchase flow and at once sends
 * a purchase event built from those stored values.
 */
package app.billing

import android.app.Activity
import app.analytics.AnalyticsEventFactory
import app.analytics.AnalyticsEventRelay
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.quavaria.image.features.annoimage.ToolType
import java.util.Currency

class BillingPresenter(mActivity: Activity, mAnalytics : AnalyticsEventRelay, mPremiumSkuId : String) : BillingClientWrapper.BillingListener {

    private val analytics : AnalyticsEventRelay = mAnalytics
    private val premiumSkuId : String = mPremiumSkuId
    private var billingClient : BillingClientWrapper? = BillingClientWrapper(mActivity, this)

    internal var currency : Currency? = null
    /**
     * Amount in micros taken from priceAmountMicros; stays -1 until SKU details arrive.
     */
    internal var billingPrice : Long = -1

    /**
     * Sends nothing while currency is null, so calls made before the SKU details response are
     * dropped.
     */
    private fun reportPurchase(selectedToolType : ToolType) {
        val cur = currency
        if(cur != null && !billingPrice.equals(-1)) {
            analytics.send(
                    AnalyticsEventFactory.purchase(billingPrice.toBigDecimal(),
                            cur,
                            premiumSkuId,
                            selectedToolType.name,
                            ScreenSource.ABOUT.name
                    )
            )
        }
    }

    fun onToolSelected(toolType : ToolType) {
        billingClient?.launchPurchaseFlow(premiumSkuId, BillingClient.SkuType.INAPP)
        reportPurchase(toolType)
    }

    override fun onBillingSetupFinished() {
        billingClient?.querySkuDetails(BillingClient.SkuType.INAPP, arrayListOf(premiumSkuId), SkuDetailsListener(this))
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {
        // Purchase updates are not handled.
    }

}
