/*
 * Application entry point that builds the dependency graph, injects itself, then switches Fabric,
 * Firebase, Timber logging and the analytics configurator on or off from one stored preference.
 * The graph is kept in the companion so activities can reach it through getGraph.
 */
package com.quavaria.image.core

import android.app.Application
import com.quavaria.image.R
import app.logging.CrashlyticsTree
import app.preferences.PreferencesManager
import app.analytics.tracking.AnswersAnalytics
import lib.analytics.config.AnalyticsConfigurator
import lib.analytics.modules.AnalyticsModule
import lib.analytics.modules.DefaultAnalyticsModule
import lib.analytics.modules.EmailAnalyticsModule
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import io.fabric.sdk.android.Fabric
import javax.inject.Inject
import timber.log.Timber

class AnnotateApplication : Application() {

    @Inject
    lateinit var fabricTracker: AnswersAnalytics
    @Inject
    lateinit var preferencesManager: PreferencesManager

    companion object {
        private lateinit var graph: AppComponent

        /**
         * Throws if called before onCreate has assigned graph.
         */
        fun getGraph() : AppComponent {
            return graph
        }
    }

    // Holds the value of the "disable analytics" preference.
    private var analyticsEnabled = true

    private fun initAnalytics() {
        val configurator = AnalyticsConfigurator.getInstance(this)
        configurator.addModules(arrayOf<AnalyticsModule>(DefaultAnalyticsModule()))
        configurator.addPlugins(arrayOf<AnalyticsModule>(EmailAnalyticsModule("feedback@mail.example")))
        configurator.initialize()
        // Tracking follows the stored preference: on unless analytics is disabled.
        configurator.setTrackingEnabled(!analyticsEnabled)
    }

    private fun initFabric() {
        if(!analyticsEnabled) {
            Fabric.with(this, Crashlytics())
            fabricTracker.subscribe()
        }
    }

    private fun initFirebase() {
        if(!analyticsEnabled) {
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
        }
    }

    private fun loadAnalyticsPreference() {
        val disableAnalyticsKey = getString(R.string.about_disable_analytics_key)
        // Default true: with no stored value, Fabric, Firebase and Crashlytics reporting stay off
        // and tracking is set to false.
        analyticsEnabled = preferencesManager.getBoolean(disableAnalyticsKey, true)
    }

    private fun initLogging() {
        Timber.plant(CrashlyticsTree(analyticsEnabled))
    }

    override fun onCreate() {
        super.onCreate()
        graph = AppComponentImpl.builder().setModule(AppModule(this)).build()
        // Must come before loadAnalyticsPreference and initFabric, which read the injected
        // preferencesManager and fabricTracker; the lateinit fields would throw otherwise.
        graph.inject(this)

        loadAnalyticsPreference()

        initFabric()
        initFirebase()
        // Runs after initFabric so that, when reporting is on, Crashlytics is already set up
        // before the tree can send to it.
        initLogging()
        initAnalytics()
    }
}
