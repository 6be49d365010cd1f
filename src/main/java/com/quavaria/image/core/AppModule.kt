/*
 * Dagger module supplying app-wide objects from the context it is built with; every binding is
 * @Singleton, so each is created once per component on first request.
 */
package com.quavaria.image.core

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import app.analytics.AnalyticsEventRelay
import app.preferences.PreferencesManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule (private val mContext : Context) {

    @Singleton
    @Provides
    fun provideAnalytics(): AnalyticsEventRelay {
        return AnalyticsEventRelay()
    }

    @Singleton
    @Provides
    fun provideDisplayMetrics() : DisplayMetrics {
        // The metrics are a snapshot of the default display taken on first request; the cached
        // object is not updated later.
        val manager = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = manager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        return metrics
    }

    @Singleton
    @Provides
    fun provideRemoteConfig() : FirebaseRemoteConfig {
        return FirebaseRemoteConfig.getInstance()
    }

    @Singleton
    @Provides
    fun providePreferencesManager() : PreferencesManager {
        // Goes through getOrCreate, so the companion's instance field points at this manager too.
        return PreferencesManager.getOrCreate(mContext)
    }
}
