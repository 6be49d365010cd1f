/*
 * Wraps the Play billing client for one activity. Construction builds the client and starts
 * connecting, the client's callbacks arrive on this object, and their outcomes go on to the
 * BillingListener. Purchase flows and SKU queries go straight to the client. After release drops
 * it, every call here does nothing.
 */
package app.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

/**
 * Connects to the billing client on construction. Once connected, the listener hears of it and of
 * the purchases already made, and later of each purchase a flow completes.
 */
class BillingClientWrapper(private val activity: Activity, private val listener: BillingListener) :
        PurchasesUpdatedListener, BillingClientStateListener {

    interface BillingListener {
        fun onBillingSetupFinished()

        fun onPurchasesUpdated(purchases: List<Purchase>)
    }

    /**
     * Nullable so that release can drop the client; every use goes through ?. for that reason.
     */
    private var billingClient: BillingClient? = BillingClient.newBuilder(activity).setListener(this).build()

    init {
        // Runs after the property initializer above, so the client already exists; with this block
        // above the property, the client would still be null here and no connection would start.
        billingClient?.startConnection(this)
    }

    override fun onBillingSetupFinished(responseCode: Int) {
        if (responseCode == BillingClient.BillingResponse.OK) {
            listener.onBillingSetupFinished()
            // Purchases already made are read only after a successful setup, and the listener
            // hears of the setup first, then of them.
            val result = billingClient?.queryPurchases(BillingClient.SkuType.INAPP)
            if (result?.responseCode == BillingClient.BillingResponse.OK) {
                listener.onPurchasesUpdated(result.purchasesList)
            }
        }
    }

    /**
     * A cancelled or failed flow reports nothing.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: List<Purchase>?) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            listener.onPurchasesUpdated(purchases)
        }
    }

    fun launchPurchaseFlow(skuId: String, skuType: String) {
        val params = BillingFlowParams.newBuilder().setSku(skuId).setType(skuType).build()
        // The outcome arrives later through onPurchasesUpdated below, not as a return value.
        billingClient?.launchBillingFlow(activity, params)
    }

    fun querySkuDetails(skuType: String, skuList: List<String>, skuDetailsListener: SkuDetailsResponseListener) {
        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build()
        // The answer goes to the listener passed in, not to the BillingListener.
        billingClient?.querySkuDetailsAsync(params, skuDetailsListener)
    }

    fun release() {
        billingClient?.endConnection()
        billingClient = null
    }
}
