/*
 * Event kinds; AnalyticsSubscriber special-cases SHARE, CHECKOUT and PURCHASE only.
 */
package app.analytics

enum class AnalyticsEventType {
    ANNOTATION_SESSION_DURATION,
    CHECKOUT,
    GDPR_CONSENT_GIVEN,
    IMAGE_PICKED,
    PURCHASE,
    SHARE,
    SAVE,
    TIME_TO_SAVE_OR_SHARE_ANNOTATION,
    TOOL_STYLE_CHANGED,
    TOOL_UNDO,
    TOOL_USED
}
