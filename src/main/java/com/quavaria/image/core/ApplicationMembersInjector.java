/*
 * Fills an AnnotateApplication's fabricTracker and preferencesManager fields from the two
 * providers it was built with, asking each provider again on every injection.
 */
package com.quavaria.image.core;

import app.analytics.tracking.AnswersAnalytics;
import app.preferences.PreferencesManager;
import dagger.MembersInjector;
import javax.inject.Provider;

public final class ApplicationMembersInjector implements MembersInjector<AnnotateApplication> {

  private final Provider<AnswersAnalytics> answersAnalyticsProvider;
  private final Provider<PreferencesManager> preferencesManagerProvider;

  public ApplicationMembersInjector(
      Provider<AnswersAnalytics> answersAnalyticsProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    this.answersAnalyticsProvider = answersAnalyticsProvider;
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  public static MembersInjector<AnnotateApplication> create(
      Provider<AnswersAnalytics> answersAnalyticsProvider,
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new ApplicationMembersInjector(answersAnalyticsProvider, preferencesManagerProvider);
  }

  @Override
  public void injectMembers(AnnotateApplication instance) {
    // Checked first, so a null target throws before either provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The fields are assigned directly, so they must be visible from this package. Whether a
    // second injection gets new objects depends on whether each provider caches.
    instance.fabricTracker = answersAnalyticsProvider.get();
    instance.preferencesManager = preferencesManagerProvider.get();
  }
}
