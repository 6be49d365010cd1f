// Stand-in for the analytics library's e-mail module (not served here): it keeps the address it
// was given.
package lib.analytics.modules;

public class EmailAnalyticsModule implements AnalyticsModule {
  private final String address;

  public EmailAnalyticsModule(String address) {
    this.address = address;
  }

  @Override
  public String toString() {
    return "EmailAnalyticsModule " + address;
  }
}
