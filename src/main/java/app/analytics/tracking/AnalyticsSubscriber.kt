package app.analytics.tracking

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsEventType
import rx.Subscriber
import rx.plugins.RxJavaHooks

class AnalyticsSubscriber(private val answers : AnswersAnalytics) : Subscriber<AnalyticsEvent>() {

    override fun onCompleted() {}

    override fun onError(throwable: Throwable) {
        // Errors are handed to RxJavaHooks.onError and are not rethrown.
        RxJavaHooks.onError(throwable)
    }

    override fun onNext(analyticsEvent: AnalyticsEvent) {
        // Only the event type picks the call. Types not listed go to logCustom with their name
        // and params.
        when(analyticsEvent.analyticsEventType) {
            AnalyticsEventType.SHARE      -> answers.logShare()
            AnalyticsEventType.CHECKOUT   -> answers.logCheckout(analyticsEvent)
            AnalyticsEventType.PURCHASE   -> answers.logPurchase(analyticsEvent)
            else -> answers.logCustom(analyticsEvent)
        }
    }
}
