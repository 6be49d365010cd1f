/*
 * Handles the end of a Remote Config fetch that is started elsewhere.
 */
package com.quavaria.image.features.annoimage

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import timber.log.Timber

internal class RemoteConfigFetchListener(private val activity: AnnotateImageActivity) : OnCompleteListener<Void> {

  /**
   * A successful fetch is activated and the SKU id read again; a failed one keeps the defaults.
   */
  override fun onComplete(task: Task<Void>) {
    if (task.isSuccessful) {
      // Activation must come first; reading before it would still return the values that were
      // active before the fetch.
      activity.firebaseRemoteConfig.activateFetched()
      activity.premiumSkuId = activity.firebaseRemoteConfig.getString("premium_sku_id")
    } else {
      Timber.w("Remote config fetch failed")
    }
  }
}
