/*
 * Checks the upgrade dialog that locked groups open: its pages of demo tools, arrow navigation,
 * and the billing flow and analytics events behind the purchase button. Each test opens the editor
 * unpaid with EditorHost, taps a locked group and takes the dialog from ShadowDialog. The @After
 * step resets BillingClient's test state and the RxJava scheduler hooks.
 */
package com.quavaria.image.features.annoimage

import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsEventType
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.quavaria.image.R
import com.quavaria.image.core.createBitmapFromView
import com.rd.PageIndicatorView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers
import java.util.Currency

@RunWith(RobolectricTestRunner::class)
class UpgradeDialogTest {

    /**
     * Resets billing and RxJava hooks, so the scheduler override and SKU details don't reach other
     * tests.
     */
    @After
    fun reset() {
        BillingClient.resetForTest()
        RxJavaHooks.reset()
    }

    @Test
    fun showcaseOpensOnItsPageAndTheArrowsTurnPagesStartingEachDemoTool() {
        // The hide page's tool prepares its blur on the computation scheduler: run that work in place.
        RxJavaHooks.setOnComputationScheduler { Schedulers.immediate() }
        val editor = EditorHost()
        editor.tap(ToolType.SHOWCASE)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        val demo = dialog.findViewById<AnnotateView>(R.id.upgradeAnnotateView)!!
        // The demo view must have been laid out, with a non-zero size.
        assertTrue(demo.width > 0 && demo.height > 0)
        // Captured on the first page, to compare against when the dialog is reopened.
        val picture = createBitmapFromView(demo)
        val names = editor.activity.resources.getStringArray(R.array.upgrade_prompt_tools)
        val descriptions = editor.activity.resources.getStringArray(R.array.upgrade_prompt_tool_descriptions)
        // Page i shows names[i], descriptions[i] and tools[i].
        val tools = listOf(ToolType.SHOWCASE_CIRCLE, ToolType.MAGNIFY_CIRCLE, ToolType.HIDE_RECTANGLE)

        // Each pair is a button to press and the page expected after it, where 0 means press
        // nothing. The pages run 0, 1, 2, 1, 0, and then left from page 0 wraps to page 2.
        for ((button, page) in listOf(0 to 0, R.id.rightButton to 1, R.id.rightButton to 2, R.id.leftButton to 1,
                R.id.leftButton to 0, R.id.leftButton to 2)) {
            if (button != 0) dialog.findViewById<android.view.View>(button)!!.performClick()
            editor.idle()
            val texts = dialog.window!!.decorView.texts()
            assertTrue(texts.toString(), names[page] in texts && descriptions[page] in texts)
            assertEquals(page, dialog.findViewById<PageIndicatorView>(R.id.pageIndicator)!!.selection)
            // Each page replaces the demo's tool with its own, so the demo holds exactly one tool.
            assertEquals(listOf(tools[page]), demo.toolTypes())
        }
        // The editor's own photo view gains no tools from the demo.
        assertEquals(emptyList<ToolType>(), editor.photoView.toolTypes())
        // The hide page blurred a copy: reopened, the demo picture is as it was.
        dialog.dismiss()
        editor.tap(ToolType.SHOWCASE)
        // The reopened demo must render pixel for pixel the same as the first capture.
        assertTrue(picture.sameAs(createBitmapFromView(demo)))
    }

    @Test
    fun upgradeLaunchesThePurchaseFlowWithItsEventsAndTheToolsStayLocked() {
        BillingClient.setTestSkuDetails(listOf(SkuDetails("premium_tools", 1990000, "EUR")))
        val editor = EditorHost()
        val events = mutableListOf<AnalyticsEvent>()
        // Collects every analytics event emitted from here on.
        editor.activity.analytics.events.subscribe { events.add(it) }

        editor.tap(ToolType.MAGNIFY)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // MAGNIFY opens the dialog on its own page, 1.
        assertEquals(1, dialog.findViewById<PageIndicatorView>(R.id.pageIndicator)!!.selection)
        // The positive button launches one purchase flow and closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        editor.idle()
        assertEquals(1, BillingClient.getLaunchedFlowCount())
        assertFalse(dialog.isShowing)
        val checkout = events.single { it.analyticsEventType == AnalyticsEventType.CHECKOUT }
        val purchase = events.single { it.analyticsEventType == AnalyticsEventType.PURCHASE }
        // Both events carry the name of the tool the dialog was opened for.
        assertEquals("MAGNIFY_CIRCLE", checkout.params["checkout_tool_name"])
        assertEquals("MAGNIFY_CIRCLE", purchase.params["checkout_tool_name"])
        // The currency comes from the SKU details set at the start.
        assertEquals(Currency.getInstance("EUR"), purchase.params["checkout_currency"])

        // No purchase was recorded, so the group is still locked and opens the dialog again.
        editor.tap(ToolType.MAGNIFY)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(emptyList<ToolType>(), editor.photoView.toolTypes())
    }
}
