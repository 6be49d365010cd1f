/*
 * Sets three fields on an AnnotateImageActivity from its providers: display metrics, the analytics
 * relay and the remote config. Each injection calls get on all three in that order. If one throws,
 * the fields set earlier stay set and the later ones keep their old values.
 */
package com.quavaria.image.features.annoimage;

import android.util.DisplayMetrics;

import app.analytics.AnalyticsEventRelay;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import dagger.MembersInjector;
import javax.inject.Provider;

public final class AnnotateImageActivityMembersInjector
    implements MembersInjector<AnnotateImageActivity> {

  private final Provider<DisplayMetrics> displayMetricsProvider;
  private final Provider<AnalyticsEventRelay> analyticsProvider;
  private final Provider<FirebaseRemoteConfig> remoteConfigProvider;

  public AnnotateImageActivityMembersInjector(
      Provider<DisplayMetrics> displayMetricsProvider,
      Provider<AnalyticsEventRelay> analyticsProvider,
      Provider<FirebaseRemoteConfig> remoteConfigProvider) {
    this.displayMetricsProvider = displayMetricsProvider;
    this.analyticsProvider = analyticsProvider;
    this.remoteConfigProvider = remoteConfigProvider;
  }

  public static MembersInjector<AnnotateImageActivity> create(
      Provider<DisplayMetrics> displayMetricsProvider,
      Provider<AnalyticsEventRelay> analyticsProvider,
      Provider<FirebaseRemoteConfig> remoteConfigProvider) {
    return new AnnotateImageActivityMembersInjector(
        displayMetricsProvider, analyticsProvider, remoteConfigProvider);
  }

  @Override
  public void injectMembers(AnnotateImageActivity instance) {
    // Checked first, so a null activity throws before any provider runs.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The fields are assigned directly, so they must be visible from this package. With the scoped
    // providers from AppComponentImpl, every get after the first returns the cached object.
    instance.displayMetrics = displayMetricsProvider.get();
    instance.analytics = analyticsProvider.get();
    instance.firebaseRemoteConfig = remoteConfigProvider.get();
  }
}
