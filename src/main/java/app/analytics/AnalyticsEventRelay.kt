package app.analytics

import rx.subjects.PublishSubject

class AnalyticsEventRelay {
    private val publishSubject = PublishSubject.create<AnalyticsEvent>()

    /**
     * Returns the same object that send() feeds, typed as PublishSubject.
     */
    val events: PublishSubject<AnalyticsEvent> get() = publishSubject

    fun send(analyticsEvent: AnalyticsEvent) {
        publishSubject.onNext(analyticsEvent)
    }
}
