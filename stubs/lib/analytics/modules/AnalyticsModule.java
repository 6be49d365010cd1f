// Stand-in for the analytics library's module type (not served here).
package lib.analytics.modules;

public interface AnalyticsModule {
}
