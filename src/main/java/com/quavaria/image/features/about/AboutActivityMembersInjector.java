package com.quavaria.image.features.about;

import app.lib.common.analytics.Analytics;
import app.preferences.PreferencesManager;
import di.MembersInjector;

/**
 * Fills AboutActivity's preferences and analytics fields.
 */
public final class AboutActivityMembersInjector implements MembersInjector<AboutActivity> {

  private final e.a.a_2<PreferencesManager> storageProvider;
  private final e.a.a_2<Analytics> imageProvider;

  public AboutActivityMembersInjector(
      e.a.a_2<PreferencesManager> storageProvider, e.a.a_2<Analytics> imageProvider) {
    this.storageProvider = storageProvider;
    this.imageProvider = imageProvider;
  }

  public static MembersInjector<AboutActivity> create(
      e.a.a_2<PreferencesManager> storageProvider, e.a.a_2<Analytics> imageProvider) {
    return new AboutActivityMembersInjector(storageProvider, imageProvider);
  }

  /**
   * A null instance throws before any provider is queried. Both fields are reassigned on every
   * call, overwriting earlier values with whatever the providers return.
   */
  @Override
  public void injectMembers(AboutActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.preferencesManager = storageProvider.get();
    instance.analytics = imageProvider.get();
  }
}
