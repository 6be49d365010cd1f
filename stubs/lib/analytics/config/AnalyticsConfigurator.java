// Stand-in for the analytics library's configurator (not served here): it keeps the modules,
// plugins and tracking switch it is handed, sends nothing, and writes each step to the Android log.
package lib.analytics.config;

import android.content.Context;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import lib.analytics.modules.AnalyticsModule;

public class AnalyticsConfigurator {
  private static final String TAG = "AnalyticsConfigurator";
  private static AnalyticsConfigurator instance;

  private final List<AnalyticsModule> modules = new ArrayList<>();
  private final List<AnalyticsModule> plugins = new ArrayList<>();

  public static synchronized AnalyticsConfigurator getInstance(Context context) {
    if (instance == null) {
      instance = new AnalyticsConfigurator();
    }
    return instance;
  }

  public void addModules(AnalyticsModule[] added) {
    modules.addAll(Arrays.asList(added));
  }

  public void addPlugins(AnalyticsModule[] added) {
    plugins.addAll(Arrays.asList(added));
  }

  public void initialize() {
    Log.i(TAG, "initialize modules=" + modules + " plugins=" + plugins);
  }

  public void setTrackingEnabled(boolean enabled) {
    Log.i(TAG, "setTrackingEnabled " + enabled);
  }
}
