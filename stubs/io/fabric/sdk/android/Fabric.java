// Stand-in for the Fabric SDK start-up (not served here): it starts nothing and writes the kits it
// was handed to the Android log.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

  /**
   * This stub returns nothing, while the SDK's with() returns the Fabric instance.
   */
  public static void with(Context context, Object... kits) {
    for (Object kit : kits) {
      Log.i("Fabric", "with " + kit.getClass().getName());
    }
  }
}
