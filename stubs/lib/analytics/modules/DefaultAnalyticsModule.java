// Stand-in for the analytics library's default module (not served here).
package lib.analytics.modules;

public class DefaultAnalyticsModule implements AnalyticsModule {
}
