package app.billing

/**
 * Screens that will trigger a event for billing purposes.
 */
internal enum class ScreenSource{
    /**
     * Names are sent as strings in purchase analytics events.
     */
    EDITOR,ABOUT
}
