/*
 * A shared error callback for sharing; it logs the failure with a fixed message.
 */
package com.quavaria.image.features.annoimage

import rx.functions.Action1
import timber.log.Timber

internal object ShareErrorLogger : Action1<Throwable> {
  override fun call(error: Throwable) {
    Timber.e(error, "Sharing the image failed")
  }
}
