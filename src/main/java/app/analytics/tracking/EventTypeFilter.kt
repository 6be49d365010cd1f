package app.analytics.tracking

import app.analytics.AnalyticsEvent
import g.c.o

// Lets events through only while tracking is enabled.
internal class EventTypeFilter<T, R>(private val eventType: AnswersAnalytics) : o<AnalyticsEvent, Boolean> {

    /**
     * The event is ignored, so the result depends only on isEnabled().
     */
    override fun a(analyticsEvent: AnalyticsEvent): Boolean {
        return eventType.isEnabled()
    }
}
