/*
 * Reports relay events to Answers. subscribe() chains an EventTypeFilter, which asks isEnabled(),
 * with an AnalyticsSubscriber, which calls logShare, logCheckout, logPurchase or logCustom
 * according to the event type. Each of those builds the matching Answers event and logs it through
 * Answers.getInstance(). Events sent before subscribe() runs are never seen, since a
 * PublishSubject only delivers to current subscribers.
 */
package app.analytics.tracking

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsEventRelay
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.crashlytics.android.answers.PurchaseEvent
import com.crashlytics.android.answers.ShareEvent
import com.crashlytics.android.answers.StartCheckoutEvent
import rx.subscriptions.CompositeSubscription
import java.math.BigDecimal
import java.util.Currency

class AnswersAnalytics(private var analytics : AnalyticsEventRelay) {

    private val subscriptions = CompositeSubscription()

    /**
     * Each call adds another subscription to the composite, so calling it twice would log every
     * event twice.
     */
    fun subscribe() {
        subscriptions.add(analytics.events
                .filter(EventTypeFilter(this))
                .subscribe(AnalyticsSubscriber(this)))
    }

    fun logShare() {
        Answers.getInstance().logShare(ShareEvent())
    }

    /**
     * Every key is optional, but a present value must have the type its cast expects, or the cast
     * throws. For example, checkout(BigDecimal("4.99"), currency, "arrow", "toolbar") gives a
     * total price of 4.99, an item count of 1 and two custom attributes.
     */
    fun logCheckout(analyticsEvent: AnalyticsEvent){
        val params = analyticsEvent.params

        val eventStartCheckout = StartCheckoutEvent()

        if (params.containsKey("checkout_price")) {
            eventStartCheckout.putTotalPrice(params["checkout_price"] as BigDecimal)
        }
        if (params.containsKey("checkout_currency")) {
            eventStartCheckout.putCurrency(params["checkout_currency"] as Currency)
        }
        if (params.containsKey("checkout_count")) {
            eventStartCheckout.putItemCount(params["checkout_count"] as Int)
        }
        if (params.containsKey("checkout_tool_name")) {
            eventStartCheckout.putCustomAttribute("checkout_tool_name", params["checkout_tool_name"] as String)
        }
        if (params.containsKey("checkout_upgrade_source")) {
            eventStartCheckout.putCustomAttribute("checkout_upgrade_source", params["checkout_upgrade_source"] as String)
        }
        Answers.getInstance().logStartCheckout(eventStartCheckout)
    }

    fun logPurchase(analyticsEvent: AnalyticsEvent){
        val params = analyticsEvent.params

        val purchaseEvent = PurchaseEvent()

        if (params.containsKey("checkout_price")) {
            purchaseEvent.putItemPrice(params["checkout_price"] as BigDecimal)
        }
        if (params.containsKey("checkout_currency")) {
            purchaseEvent.putCurrency(params["checkout_currency"] as Currency)
        }
        if (params.containsKey("purchase_item_id")) {
            purchaseEvent.putItemId(params["purchase_item_id"] as String)
        }
        if (params.containsKey("checkout_tool_name")) {
            purchaseEvent.putCustomAttribute("checkout_tool_name", params["checkout_tool_name"] as String)
        }
        if (params.containsKey("checkout_upgrade_source")) {
            purchaseEvent.putCustomAttribute("checkout_upgrade_source", params["checkout_upgrade_source"] as String)
        }

        Answers.getInstance().logPurchase(purchaseEvent)
    }


    /**
     * The event name becomes the CustomEvent name. For timeToSaveOrShareAnnotation with 1500L, the
     * time goes in as the number 1500 and the premium flag as the string "true".
     */
    fun logCustom(analyticsEvent: AnalyticsEvent) {

        val customEvent: CustomEvent = CustomEvent(analyticsEvent.name)
        analyticsEvent.params.forEach {
            val key = it.key
            val param = it.value

            // Values that are none of these types, such as a Currency, are skipped without error.
            when(param) {
                is String -> customEvent.putCustomAttribute(key, param)
                is Number -> customEvent.putCustomAttribute(key, param)
                is Boolean-> customEvent.putCustomAttribute(key, param.toString())
            }
        }
        Answers.getInstance().logCustom(customEvent)
    }

    /**
     * This always returns true, so EventTypeFilter passes every event through.
     */
    fun isEnabled(): Boolean = true
}
