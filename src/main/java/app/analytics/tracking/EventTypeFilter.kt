package app.analytics.tracking

import app.analytics.AnalyticsEvent
import rx.functions.Func1

// Lets events through only while tracking is enabled.
internal class EventTypeFilter(private val answersAnalytics: AnswersAnalytics) : Func1<AnalyticsEvent, Boolean> {

    /**
     * The event is ignored, so the result depends only on isEnabled().
     */
    override fun call(analyticsEvent: AnalyticsEvent): Boolean {
        return answersAnalytics.isEnabled()
    }
}
