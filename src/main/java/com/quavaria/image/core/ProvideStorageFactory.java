/*
 * Adapts AppModule.providePreferencesManager to an uncached Factory. AppComponentImpl scopes it,
 * so the application and the activities share one PreferencesManager.
 */
package com.quavaria.image.core;

import app.preferences.PreferencesManager;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideStorageFactory implements Factory<PreferencesManager> {
  private final AppModule module;

  public ProvideStorageFactory(AppModule module) {
    this.module = module;
  }

  public static Factory<PreferencesManager> create(AppModule module) {
    return new ProvideStorageFactory(module);
  }

  @Override
  public PreferencesManager get() {
    PreferencesManager preferencesManager = module.providePreferencesManager();
    // A null result throws NullPointerException with the message shown, instead of being returned.
    Preconditions.checkNotNull(
        preferencesManager,
        "Cannot return null from a non-@Nullable @Provides method");
    return preferencesManager;
  }
}
