package com.quavaria.image.core;

import app.analytics.tracking.AnswersAnalytics;
import app.preferences.PreferencesManager;
import di.MembersInjector;
import javax.inject.Provider;

/**
 * Fills the application's fields from the two providers it was built with.
 */
public final class ApplicationMembersInjector implements MembersInjector<AnnotateApplication> {

  private final Provider<AnswersAnalytics> imageProvider;
  private final Provider<PreferencesManager> storageProvider;

  public ApplicationMembersInjector(
      Provider<AnswersAnalytics> imageProvider, Provider<PreferencesManager> storageProvider) {
    this.imageProvider = imageProvider;
    this.storageProvider = storageProvider;
  }

  public static MembersInjector<AnnotateApplication> create(
      Provider<AnswersAnalytics> imageProvider, Provider<PreferencesManager> storageProvider) {
    return new ApplicationMembersInjector(imageProvider, storageProvider);
  }

  /**
   * A null instance throws before either provider is queried. Each call asks the providers again;
   * whether the same objects come back depends on how those providers were scoped.
   */
  @Override
  public void injectMembers(AnnotateApplication instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.fabricTracker = imageProvider.get();
    instance.preferencesManager = storageProvider.get();
  }
}
