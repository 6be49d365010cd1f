package com.quavaria.image.features.imagepicker;

import app.analytics.AnalyticsEventRelay;
import app.preferences.PreferencesManager;
import di.MembersInjector;
import javax.inject.Provider;

/**
 * Fills MainActivity's preferences and analytics fields.
 */
public final class MainActivityMembersInjector implements MembersInjector<MainActivity> {

  private final Provider<PreferencesManager> storageProvider;
  private final Provider<AnalyticsEventRelay> imageProvider;

  public MainActivityMembersInjector(
      Provider<PreferencesManager> storageProvider, Provider<AnalyticsEventRelay> imageProvider) {
    this.storageProvider = storageProvider;
    this.imageProvider = imageProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<PreferencesManager> storageProvider, Provider<AnalyticsEventRelay> imageProvider) {
    return new MainActivityMembersInjector(storageProvider, imageProvider);
  }

  /**
   * A null instance throws before any provider is queried. Both fields are reassigned on every
   * call, overwriting earlier values with whatever the providers return.
   */
  @Override
  public void injectMembers(MainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.mPreferencesManager = storageProvider.get();
    instance.mAnalytics = imageProvider.get();
  }
}
