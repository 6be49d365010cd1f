/*
 * A Dagger factory for AnswersAnalytics that holds only the relay provider; each get() asks that
 * provider for a relay at that moment and wraps it in a new AnswersAnalytics.
 */
package app.analytics.tracking;

import app.analytics.AnalyticsEventRelay;
import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds AnswersAnalytics over the relay that the given provider supplies.
 */
public final class ImageSourceFactory implements Factory<AnswersAnalytics> {
  private final Provider<AnalyticsEventRelay> analyticsProvider;

  public ImageSourceFactory(Provider<AnalyticsEventRelay> analyticsProvider) {
    this.analyticsProvider = analyticsProvider;
  }

  public static Factory<AnswersAnalytics> create(Provider<AnalyticsEventRelay> analyticsProvider) {
    return new ImageSourceFactory(analyticsProvider);
  }

  @Override
  public AnswersAnalytics get() {
    // No instance is cached, so two calls give two separate objects.
    return new AnswersAnalytics(analyticsProvider.get());
  }
}
