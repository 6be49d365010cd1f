package com.quavaria.image.core;

import app.analytics.tracking.AnswersAnalytics;
import app.preferences.PreferencesManager;
import di.MembersInjector;

/**
 * Fills the application's fields from the two providers it was built with.
 */
public final class ApplicationMembersInjector implements MembersInjector<AnnotateApplication> {

  private final e.a.a_2<AnswersAnalytics> imageProvider;
  private final e.a.a_2<PreferencesManager> storageProvider;

  public ApplicationMembersInjector(
      e.a.a_2<AnswersAnalytics> imageProvider, e.a.a_2<PreferencesManager> storageProvider) {
    this.imageProvider = imageProvider;
    this.storageProvider = storageProvider;
  }

  public static MembersInjector<AnnotateApplication> create(
      e.a.a_2<AnswersAnalytics> imageProvider, e.a.a_2<PreferencesManager> storageProvider) {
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
