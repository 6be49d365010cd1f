package app.analytics

import g.h.b_2

class AnalyticsEventRelay {
    private val publishSubject = b_2.e<AnalyticsEvent>()

    /**
     * Returns the same object that send() feeds, typed as b_2.
     */
    val events: b_2<AnalyticsEvent> get() = publishSubject

    fun send(analyticsEvent: AnalyticsEvent) {
        publishSubject.a(analyticsEvent)
    }
}
