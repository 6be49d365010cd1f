/*
 * Wires the app's object graph by hand. A builder takes the AppModule, and initialize turns its
 * provide methods into providers. Four inject overloads then copy provider results into fields of
 * the application and three activities. The PreferencesManager, AnalyticsEventRelay,
 * DisplayMetrics and FirebaseRemoteConfig providers are wrapped by SingletonProvider, so within
 * one component each is built on first use and then shared.
 */
package com.quavaria.image.core;

import android.util.DisplayMetrics;

import app.analytics.AnalyticsEventRelay;
import app.analytics.tracking.AnswersAnalytics;
import app.analytics.tracking.ImageSourceFactory;
import app.preferences.PreferencesManager;
import com.quavaria.image.features.about.AboutActivity;
import com.quavaria.image.features.annoimage.AnnotateImageActivity;
import com.quavaria.image.features.annoimage.AnnotateImageActivityMembersInjector;
import com.quavaria.image.features.about.AboutActivityMembersInjector;
import com.quavaria.image.features.imagepicker.MainActivity;
import com.quavaria.image.features.imagepicker.MainActivityMembersInjector;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import dagger.MembersInjector;
import dagger.internal.Preconditions;
import di.support.SingletonProvider;
import javax.inject.Provider;

/**
 * Fields are written only in initialize and only read afterwards. Each component instance owns its
 * own scoped providers, so two components built from the same builder keep separate caches.
 */
public final class AppComponentImpl implements AppComponent {
  private Provider<AnalyticsEventRelay> analyticsProvider;

  private Provider<AnswersAnalytics> answersAnalyticsProvider;

  private Provider<PreferencesManager> preferencesManagerProvider;

  private MembersInjector<AnnotateApplication> applicationInjector;

  private Provider<DisplayMetrics> displayMetricsProvider;

  private Provider<FirebaseRemoteConfig> remoteConfigProvider;

  private MembersInjector<AnnotateImageActivity> annotateImageInjector;

  private MembersInjector<AboutActivity> aboutInjector;

  private MembersInjector<MainActivity> mainInjector;

  /**
   * Private, so components are made only through AppComponentBuilder.build, which has already
   * checked that the module is set.
   */
  private AppComponentImpl(AppComponentBuilder builder) {
    initialize(builder);
  }

  public static AppComponentBuilder builder() {
    return new AppComponentBuilder();
  }

  private void initialize(final AppComponentBuilder builder) {

    // Scoped, so all three activity injectors share one AnalyticsEventRelay instance per component.
    this.analyticsProvider =
        SingletonProvider.scoped(ProvideImageFactory.create(builder.module));

    // Built from the scoped AnalyticsEventRelay provider, so it must come after it.
    this.answersAnalyticsProvider = ImageSourceFactory.create(analyticsProvider);

    // Scoped, so the application, AboutActivity and MainActivity all receive the same
    // PreferencesManager from this component.
    this.preferencesManagerProvider =
        SingletonProvider.scoped(ProvideStorageFactory.create(builder.module));

    // Needs both answersAnalyticsProvider and preferencesManagerProvider, which are assigned
    // above.
    this.applicationInjector =
        ApplicationMembersInjector.create(
            answersAnalyticsProvider,
            preferencesManagerProvider);

    // Scoped even though only AnnotateImageActivity uses it, so later injections of that activity
    // reuse the first DisplayMetrics instead of asking the module again.
    this.displayMetricsProvider =
        SingletonProvider.scoped(ProvideDisplayMetricsFactory.create(builder.module));

    // Same caching for FirebaseRemoteConfig: the module is asked on the first successful
    // AnnotateImageActivity injection, and later ones reuse that object.
    this.remoteConfigProvider =
        SingletonProvider.scoped(ProvideRemoteConfigFactory.create(builder.module));

    this.annotateImageInjector =
        AnnotateImageActivityMembersInjector.create(
            displayMetricsProvider,
            analyticsProvider,
            remoteConfigProvider);

    this.aboutInjector =
        AboutActivityMembersInjector.create(
            preferencesManagerProvider,
            analyticsProvider);

    this.mainInjector =
        MainActivityMembersInjector.create(
            preferencesManagerProvider,
            analyticsProvider);
  }

  @Override
  public void inject(AnnotateApplication target) {
    // A null target makes the members injector throw NullPointerException.
    applicationInjector.injectMembers(target);
  }

  @Override
  public void inject(AnnotateImageActivity target) {
    annotateImageInjector.injectMembers(target);
  }

  @Override
  public void inject(AboutActivity target) {
    aboutInjector.injectMembers(target);
  }

  @Override
  public void inject(MainActivity target) {
    mainInjector.injectMembers(target);
  }

  /**
   * Holds the one required AppModule. Each build call makes a new, independent component.
   */
  public static final class AppComponentBuilder {
    private AppModule module;

    private AppComponentBuilder() {
    }

    public AppComponent build() {
      // A missing module fails here with IllegalStateException, rather than later inside a
      // factory's get with a NullPointerException.
      if (module == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      return new AppComponentImpl(this);
    }

    public AppComponentBuilder setModule(AppModule module) {
      // Null is rejected at once with NullPointerException. Calling setModule again replaces the
      // earlier module.
      Preconditions.checkNotNull(module);
      this.module = module;
      return this;
    }
  }

}
