/*
 * Shows the app's About screen. After inflating the layout and pulling its dependencies from the
 * application graph, it fills in the installed version name, binds the analytics preference switch
 * and, when premium is not enabled, reveals an upgrade card backed by a BillingPresenter. The
 * three init steps read injected fields, so they run only after injection. The public click
 * handlers take a View to fit the view click-handler shape. Feedback and rating call shared core
 * helpers, while upgrade goes through the presenter.
 */
package com.quavaria.image.features.about

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.SwitchCompat
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import app.analytics.AnalyticsEventRelay
import app.billing.BillingPresenter
import app.preferences.PreferencesManager
import com.quavaria.image.R
import com.quavaria.image.core.AnnotateApplication
import com.quavaria.image.core.openAppInMarket
import com.quavaria.image.core.sendFeedbackEmail
import com.quavaria.image.features.annoimage.ToolType
import javax.inject.Inject

class AboutActivity : AppCompatActivity() {

    @Inject lateinit var mAnalytics: AnalyticsEventRelay

    /**
     * Stays null unless the upgrade card is shown, so onUpgradeClicked then does nothing.
     */
    private var upgradeHelper: BillingPresenter? = null
    @Inject lateinit var mPreferencesManager: PreferencesManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)
        // Injection must come before the init calls below, which read the lateinit fields and
        // would throw if they were still unset.
        AnnotateApplication.getGraph().inject(this)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        initVersionText()
        initAnalyticsSwitch()
        initUpgradeCard()
    }

    private fun initAnalyticsSwitch() {
        val switch = findViewById<SwitchCompat>(R.id.gdpr_consent_switch)
        val key = getString(R.string.about_disable_analytics_key)
        // A key not yet stored reads as false, which leaves the switch unchecked.
        switch.isChecked = mPreferencesManager.getBoolean(key, false)
        switch.setOnCheckedChangeListener(AnalyticsSwitchListener(this, key))
    }

    private fun initUpgradeCard() {

        // A missing extra counts as false, so the card is shown unless the caller passed true.
        if (!intent.getBooleanExtra(
                        "IS_PREMIUM_ENABLED_BUNDLE_KEY", false)) {
            val upgradeCard = findViewById<CardView>(R.id.upgrade_card)
            upgradeCard.visibility = View.VISIBLE

            upgradeHelper = BillingPresenter(this,
                    mAnalytics, intent.getStringExtra("premium_sku_id"))
        }
    }

    private fun initVersionText() {
        findViewById<TextView>(R.id.version_name).apply {
            text = packageManager.getPackageInfo(packageName, 0).versionName
        }
    }

    fun onFeedbackClick(view: View) {
        sendFeedbackEmail(this)
    }

    fun onRatingClick(view: View) {
        openAppInMarket(this)
    }

    fun onUpgradeClicked(view: View) {
        upgradeHelper?.onToolSelected(ToolType.UNKNOWN)
    }

    /**
     * A null item gives a null id and falls through to the default handling. The Up arrow is
     * handled as a back press and reported as consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                super.onBackPressed()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
