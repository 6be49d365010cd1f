/*
 * Drives the About screen under Robolectric, started with the extras the app passes, through its
 * analytics switch, feedback and rating buttons, upgrade card and home button. BillingClient's
 * test hooks count launched purchase flows, so the @After step resets them to keep the tests
 * apart.
 */
package com.quavaria.image.features.about

import android.content.Intent
import android.net.Uri
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.Button
import com.android.billingclient.api.BillingClient
import com.quavaria.image.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /**
     * Resets BillingClient's test state, so purchases and the launched-flow count don't carry into
     * the next test.
     */
    @After
    fun unpaid() = BillingClient.resetForTest()

    /**
     * setup() takes the activity through create, start and resume, as the system would, with the
     * premium flag and SKU extras.
     */
    private fun start(premium: Boolean): AboutActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), AboutActivity::class.java)
                .putExtra("IS_PREMIUM_ENABLED_BUNDLE_KEY", premium)
                .putExtra("premium_sku_id", "premium_tools")
        return Robolectric.buildActivity(AboutActivity::class.java, intent).setup().get()
    }

    /**
     * Finds a button by its visible text among the touchable views; single throws if none or more
     * than one match.
     */
    private fun AboutActivity.button(text: Int) =
            window.decorView.touchables.filterIsInstance<Button>().single { it.text == getString(text) }

    @Test
    fun switchFeedbackRateAndUpgradeWork() {
        val about = start(premium = false)
        val key = about.getString(R.string.about_disable_analytics_key)
        val switch = about.findViewById<SwitchCompat>(R.id.gdpr_consent_switch)
        // The switch starts unchecked, and each click flips the stored preference.
        assertEquals(false, switch.isChecked)
        switch.performClick()
        // The read defaults here are false and then true, so each assertion proves a value was
        // written rather than defaulted.
        assertEquals(true, about.mPreferencesManager.getBoolean(key, false))
        switch.performClick()
        assertEquals(false, about.mPreferencesManager.getBoolean(key, true))

        about.button(R.string.send_feedback).performClick()
        val mail = shadowOf(about).nextStartedActivity
        // Action and scheme are compared as one pair, so a failure reports both.
        assertEquals(Intent.ACTION_SENDTO to "mailto", mail.action to mail.data!!.scheme)
        about.button(R.string.rate_app).performClick()
        val store = shadowOf(about).nextStartedActivity
        // Rating opens the store's details URI for this package with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to Uri.parse("market://details?id=com.quavaria.image"), store.action to store.data)

        assertEquals(View.VISIBLE, about.findViewById<View>(R.id.upgrade_card).visibility)
        // Runs all work posted to the main looper before the upgrade click.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        about.button(R.string.upgrade_prompt).performClick()
        // One click on the upgrade prompt launches exactly one purchase flow.
        assertEquals(1, BillingClient.getLaunchedFlowCount())

        // The home menu item finishes the activity.
        shadowOf(about).clickMenuItem(android.R.id.home)
        assertTrue(about.isFinishing)
    }

    @Test
    fun upgradeCardIsHiddenWithPremium() {
        // With premium the card is GONE, so it takes no space at all.
        assertEquals(View.GONE, start(premium = true).findViewById<View>(R.id.upgrade_card).visibility)
    }
}
