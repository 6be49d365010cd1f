/*
 * Adapts AppModule.provideRemoteConfig to a Factory that calls the module on each get.
 * AppComponentImpl wraps it in SingletonProvider, so one config object is shared per component.
 */
package com.quavaria.image.core;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideRemoteConfigFactory implements Factory<FirebaseRemoteConfig> {
  private final AppModule module;

  public ProvideRemoteConfigFactory(AppModule module) {
    this.module = module;
  }

  public static Factory<FirebaseRemoteConfig> create(AppModule module) {
    return new ProvideRemoteConfigFactory(module);
  }

  @Override
  public FirebaseRemoteConfig get() {
    FirebaseRemoteConfig config = module.provideRemoteConfig();
    // A null config throws NullPointerException here, before any activity field is set from it.
    Preconditions.checkNotNull(
        config, "Cannot return null from a non-@Nullable @Provides method");
    return config;
  }
}
