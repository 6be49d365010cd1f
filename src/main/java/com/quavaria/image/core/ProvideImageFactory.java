package com.quavaria.image.core;

import app.lib.common.analytics.Analytics;
import di.support.Factory;
import di.support.Preconditions;

/**
 * Supplies Analytics from the module.
 */
public final class ProvideImageFactory implements Factory<Analytics> {
  private final AppModule module;

  public ProvideImageFactory(AppModule module) {
    this.module = module;
  }

  public static Factory<Analytics> create(AppModule module) {
    return new ProvideImageFactory(module);
  }

  /**
   * Calls the module on every get() with no caching here; a null result is rejected.
   */
  @Override
  public Analytics get() {
    Analytics analytics = module.provideAnalytics();
    Preconditions.checkNotNull(
        analytics, "Cannot return null from a non-@Nullable @Provides method");
    return analytics;
  }
}
