/*
 * Copies a PreferencesManager and an AnalyticsEventRelay from its two providers into
 * AboutActivity's mPreferencesManager and mAnalytics fields. AppComponentImpl supplies scoped
 * providers, so every AboutActivity injected by one component gets the same two objects
 * MainActivity gets.
 */
package com.quavaria.image.features.about;

import app.analytics.AnalyticsEventRelay;
import app.preferences.PreferencesManager;
import dagger.MembersInjector;
import javax.inject.Provider;

public final class AboutActivityMembersInjector implements MembersInjector<AboutActivity> {

  private final Provider<PreferencesManager> preferencesManagerProvider;
  private final Provider<AnalyticsEventRelay> analyticsProvider;

  public AboutActivityMembersInjector(
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<AnalyticsEventRelay> analyticsProvider) {
    this.preferencesManagerProvider = preferencesManagerProvider;
    this.analyticsProvider = analyticsProvider;
  }

  public static MembersInjector<AboutActivity> create(
      Provider<PreferencesManager> preferencesManagerProvider,
      Provider<AnalyticsEventRelay> analyticsProvider) {
    return new AboutActivityMembersInjector(preferencesManagerProvider, analyticsProvider);
  }

  @Override
  public void injectMembers(AboutActivity instance) {
    // Checked first, so a null activity throws before either provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Set in this order; if the preferences provider throws, mAnalytics is left untouched.
    instance.mPreferencesManager = preferencesManagerProvider.get();
    instance.mAnalytics = analyticsProvider.get();
  }
}
