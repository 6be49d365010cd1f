package app.analytics.tracking

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsEventType
import g.p
import h.a.b_2

class AnalyticsSubscriber(private val answers : AnswersAnalytics) : p<AnalyticsEvent>() {

    override fun c() {}

    override fun a(throwable: Throwable) {
        // Errors are handed to b_2.a and are not rethrown.
        b_2.a(throwable)
    }

    override fun a(analyticsEvent: AnalyticsEvent) {
        // Only the event type picks the call. Types not listed go to logCustom2 with their name
        // and params.
        when(analyticsEvent.analyticsEventType) {
            AnalyticsEventType.SHARE      -> answers.logShare2()
            AnalyticsEventType.CHECKOUT   -> answers.logCheckout(analyticsEvent)
            AnalyticsEventType.PURCHASE   -> answers.logPurchase2(analyticsEvent)
            else -> answers.logCustom2(analyticsEvent)
        }
    }
}
