/*
 * Robolectric tests of the analytics switch. Each test stores a consent choice or leaves none, may
 * restart the application so it acts on that choice, and then sends one event of each kind through
 * the relay that MainActivity was injected with. The checks compare the lines ShadowLog holds
 * under the Answers, Crashlytics, FirebaseAnalytics and AnalyticsConfigurator tags, so they read
 * log output rather than any SDK.
 */
package app.analytics

import android.os.Looper
import app.preferences.PreferencesManager
import com.quavaria.image.R
import com.quavaria.image.core.AnnotateApplication
import com.quavaria.image.features.annoimage.ToolType
import com.quavaria.image.features.imagepicker.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import timber.log.Timber
import java.math.BigDecimal
import java.util.Currency

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    /**
     * The cast fails unless Robolectric runs the manifest's application class.
     */
    private val app = RuntimeEnvironment.getApplication() as AnnotateApplication

    /** The relay the graph hands to the screens. */
    private fun relay(): AnalyticsEventRelay =
            Robolectric.buildActivity(MainActivity::class.java).setup().get().mAnalytics
                    .also { shadowOf(Looper.getMainLooper()).idle() }

    /** A tree planted by a start with reporting on must not outlive its test. */
    @After
    fun uprootTrees() = Timber.uprootAll()

    /**
     * Keeps only the messages, in the order they were logged.
     */
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * The five events are sent in the order that the Answers assertions expect.
     */
    private fun sendOneOfEach(relay: AnalyticsEventRelay) {
        val usd = Currency.getInstance("USD")
        relay.send(AnalyticsEventFactory.shareImage(false))
        relay.send(AnalyticsEventFactory.checkout(BigDecimal("1.99"), usd, "BLUR", "EDITOR"))
        relay.send(AnalyticsEventFactory.purchase(BigDecimal("1.99"), usd, "sku", "BLUR", "EDITOR"))
        relay.send(AnalyticsEventFactory.toolStyleChanged(ToolType.UNKNOWN))
        relay.send(AnalyticsEventFactory.timeToSaveOrShareAnnotation("s1", 42L, true))
    }

    @Test
    fun storedConsentStartsReportingAndEventsReachAnswersByType() {
        // The user ticked the box on an earlier run: false is stored under the disable key.
        PreferencesManager.getOrCreate(app).putBoolean(app.getString(R.string.about_disable_analytics_key), false)
        // Removes the trees planted by the first start, so the restart plants its own and no line
        // is logged twice.
        Timber.uprootAll()
        app.onCreate() // the next start of the app reads the stored choice
        assertEquals("setTrackingEnabled true", logs("AnalyticsConfigurator").last())
        // From here on, the log holds only what the events and the Timber calls produce.
        ShadowLog.clear()

        sendOneOfEach(relay())
        assertEquals(listOf(
                "logShare share {}",
                "logStartCheckout startCheckout {totalPrice=1.99, currency=USD, itemCount=1, " +
                        "checkout_tool_name=BLUR, checkout_upgrade_source=EDITOR}",
                "logPurchase purchase {itemPrice=1.99, currency=USD, itemId=sku, " +
                        "checkout_tool_name=BLUR, checkout_upgrade_source=EDITOR}",
                "logCustom Tool Style Changed {Tool Style=UNKNOWN}"),
                logs("Answers").take(4))
        // A custom event keeps every String and Number param under its own key.
        val custom = logs("Answers")[4]
        // The parameters of the custom event are checked one at a time, because the test does not
        // assert their order in the line.
        assertTrue(custom, custom.startsWith("logCustom Time To Save Or Share Annotation {"))
        // The Long 42 and the Boolean true appear in the line as 42 and true.
        listOf("Session Id=s1", "Time To Save Or Share Annotation=42", "Premium Enabled=true")
                .forEach { assertTrue(custom, custom.contains(it)) }

        // Warnings and errors are reported, debug and info lines are not.
        Timber.d("debug line")
        Timber.i("info line")
        Timber.w("warning line")
        Timber.e(IllegalStateException("error line"))
        // Each Crashlytics entry is read through its throwable, so a warning logged without one
        // must still arrive with a throwable that carries its text.
        assertEquals(listOf("warning line", "error line"),
                ShadowLog.getLogsForTag("Crashlytics").map { it.throwable.message })
    }

    @Test
    fun firstRunReportsNothingAndTrackingIsSwitchedOff() {
        // Nothing stored yet: the disable flag defaults to true.
        sendOneOfEach(relay())
        Timber.e(IllegalStateException("error line"))
        assertEquals(listOf<String>(), logs("Answers"))
        assertEquals(listOf<String>(), logs("Crashlytics"))
        assertEquals(listOf<String>(), logs("FirebaseAnalytics"))
        // The configurator's last line shows that tracking was switched off at start.
        assertEquals("setTrackingEnabled false", logs("AnalyticsConfigurator").last())
    }
}
