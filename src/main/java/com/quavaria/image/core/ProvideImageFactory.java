/*
 * Turns the module's provideAnalytics into a Factory whose get calls the module every time.
 * AppComponentImpl puts it behind SingletonProvider, so that call happens once per component.
 */
package com.quavaria.image.core;

import app.analytics.AnalyticsEventRelay;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Supplies AnalyticsEventRelay from the module.
 */
public final class ProvideImageFactory implements Factory<AnalyticsEventRelay> {
  private final AppModule module;

  public ProvideImageFactory(AppModule module) {
    this.module = module;
  }

  public static Factory<AnalyticsEventRelay> create(AppModule module) {
    return new ProvideImageFactory(module);
  }

  @Override
  public AnalyticsEventRelay get() {
    AnalyticsEventRelay analytics = module.provideAnalytics();
    // A null from the module throws NullPointerException here instead of reaching an injected
    // field.
    Preconditions.checkNotNull(
        analytics, "Cannot return null from a non-@Nullable @Provides method");
    return analytics;
  }
}
