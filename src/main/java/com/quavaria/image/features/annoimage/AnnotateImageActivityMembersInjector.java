package com.quavaria.image.features.annoimage;

import android.util.DisplayMetrics;

import app.lib.common.analytics.Analytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import di.MembersInjector;

/**
 * Fills AnnotateImageActivity's display metrics, analytics and remote config fields.
 */
public final class AnnotateImageActivityMembersInjector
    implements MembersInjector<AnnotateImageActivity> {

  private final e.a.a_2<DisplayMetrics> displayMetricsProvider;
  private final e.a.a_2<Analytics> imageProvider;
  private final e.a.a_2<FirebaseRemoteConfig> remoteConfigProvider;

  public AnnotateImageActivityMembersInjector(
      e.a.a_2<DisplayMetrics> displayMetricsProvider,
      e.a.a_2<Analytics> imageProvider,
      e.a.a_2<FirebaseRemoteConfig> remoteConfigProvider) {
    this.displayMetricsProvider = displayMetricsProvider;
    this.imageProvider = imageProvider;
    this.remoteConfigProvider = remoteConfigProvider;
  }

  public static MembersInjector<AnnotateImageActivity> create(
      e.a.a_2<DisplayMetrics> displayMetricsProvider,
      e.a.a_2<Analytics> imageProvider,
      e.a.a_2<FirebaseRemoteConfig> remoteConfigProvider) {
    return new AnnotateImageActivityMembersInjector(
        displayMetricsProvider, imageProvider, remoteConfigProvider);
  }

  /**
   * A null instance throws before any provider is queried. The three fields are set in order, so
   * if a later provider throws, the earlier fields stay assigned.
   */
  @Override
  public void injectMembers(AnnotateImageActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.displayMetrics = displayMetricsProvider.get();
    instance.analytics = imageProvider.get();
    instance.firebaseRemoteConfig = remoteConfigProvider.get();
  }
}
