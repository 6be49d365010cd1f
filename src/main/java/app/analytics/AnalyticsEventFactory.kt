/*
 * Builds an AnalyticsEvent for each user action by filling a fresh HashMap with string-keyed
 * params and pairing it with a name and an AnalyticsEventType. AnswersAnalytics chooses its
 * reporting call by the type, not the name. For CHECKOUT and PURCHASE, it reads the params back by
 * fixed keys and casts them, so the key strings and value types here must match it. For other
 * types, logCustom keeps only String, Number and Boolean values, which is why flags are stored as
 * strings.
 */
package app.analytics

import com.quavaria.image.features.annoimage.ToolType
import java.math.BigDecimal
import java.util.Currency

object AnalyticsEventFactory {

    @JvmStatic
    fun toolSelected(toolType: ToolType, sessionId: String, isPremiumEnabled: Boolean) = with(HashMap<String, Any>()) {
        put("Session Id", sessionId)
        put("Tool Type", toolType.name)
        // The flag is stored as the string "true" or "false", so logCustom sends it through its
        // String branch.
        put("Premium Enabled", isPremiumEnabled.toString())
        AnalyticsEvent("Tool Selected", this, AnalyticsEventType.TOOL_USED)
    }

    @JvmStatic
    fun shareImage(isPremiumEnabled: Boolean) = with(HashMap<String, Any>()) {
        put("Premium Enabled", isPremiumEnabled.toString())
        // SHARE goes to logShare, which sends neither this name nor the Premium Enabled param.
        AnalyticsEvent("image_shared", this, AnalyticsEventType.SHARE)
    }

    @JvmStatic
    fun timeToSaveOrShareAnnotation(sessionId: String, timeToSaveOrShareInMillis: Long, isPremiumEnabled: Boolean) = with(HashMap<String, Any>()) {
        put("Session Id", sessionId)
        // A Long is kept numeric through the Number branch of logCustom.
        put("Time To Save Or Share Annotation", timeToSaveOrShareInMillis)
        put("Premium Enabled", isPremiumEnabled.toString())
        AnalyticsEvent("Time To Save Or Share Annotation", this, AnalyticsEventType.TIME_TO_SAVE_OR_SHARE_ANNOTATION)
    }

    @JvmStatic
    fun toolStyleChanged(styleChangedToolType: ToolType)  = with(HashMap<String, Any>()) {
        put("Tool Style", styleChangedToolType.name)
        AnalyticsEvent("Tool Style Changed", this, AnalyticsEventType.TOOL_STYLE_CHANGED)
    }

    @JvmStatic
    fun imageSaved(isPremiumEnabled: Boolean)  = with(HashMap<String, Any>()) {
        put("Premium Enabled", isPremiumEnabled.toString())
        AnalyticsEvent("Image Saved", this, AnalyticsEventType.SAVE)
    }

    @JvmStatic
    fun checkout(price: BigDecimal, currency: Currency, toolName:String, upgradeSource:String, count:Int = 1) = with(HashMap<String, Any>()) {
        put("checkout_price", price)
        put("checkout_count", count)
        // The Currency object itself is stored, not its code; logCustom would drop it, but
        // CHECKOUT never reaches logCustom.
        put("checkout_currency", currency)
        put("checkout_tool_name", toolName)
        put("checkout_upgrade_source", upgradeSource)

        AnalyticsEvent("checkout", this, AnalyticsEventType.CHECKOUT)
    }

    @JvmStatic
    fun purchase(price: BigDecimal, currency: Currency, eventItemId:String, toolName:String, upgradeSource:String) = with(HashMap<String, Any>()) {
        put("checkout_price", price)
        put("checkout_currency", currency)
        put("purchase_item_id", eventItemId)
        put("checkout_tool_name", toolName)
        put("checkout_upgrade_source", upgradeSource)
        // This shares the "checkout" name with checkout(), but only the PURCHASE type routes it to
        // logPurchase, which ignores the name.
        AnalyticsEvent("checkout", this, AnalyticsEventType.PURCHASE)
    }

    @JvmStatic
    fun annotationSessionDuration(sessionId: String,
                                  time: Long,
                                  isPremiumEnabled: Boolean) = with(HashMap<String  , Any>()) {
        put("Session Id",sessionId)
        // time is kept as a Long; logCustom sends it as a numeric attribute.
        put("Annotation Session Duration", time)
        put("Premium Enabled", isPremiumEnabled.toString())
        AnalyticsEvent("Annotation Session Duration", this, AnalyticsEventType.ANNOTATION_SESSION_DURATION)
    }

    @JvmStatic
    fun imagePicked(sessionId: String) = with(HashMap<String, Any>()) {
        put("Session Id",sessionId)
        AnalyticsEvent("image_picked", this, AnalyticsEventType.IMAGE_PICKED)
    }
}
