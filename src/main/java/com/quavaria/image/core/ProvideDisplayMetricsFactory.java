/*
 * Adapts AppModule.provideDisplayMetrics to a Dagger Factory. Each get calls the module again with
 * no caching, and a null result becomes a NullPointerException carrying the message shown.
 */
package com.quavaria.image.core;

import android.util.DisplayMetrics;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideDisplayMetricsFactory implements Factory<DisplayMetrics> {
  private final AppModule module;

  public ProvideDisplayMetricsFactory(AppModule module) {
    this.module = module;
  }

  public static Factory<DisplayMetrics> create(AppModule module) {
    return new ProvideDisplayMetricsFactory(module);
  }

  @Override
  public DisplayMetrics get() {
    DisplayMetrics metrics = module.provideDisplayMetrics();
    Preconditions.checkNotNull(
        metrics, "Cannot return null from a non-@Nullable @Provides method");
    return metrics;
  }
}
