/*
 * Holds one analytics event: its name, its params and the type that picks how it is reported.
 */
package app.analytics

data class AnalyticsEvent(val name: String, val params: Map<String, Any>, val analyticsEventType: AnalyticsEventType)
