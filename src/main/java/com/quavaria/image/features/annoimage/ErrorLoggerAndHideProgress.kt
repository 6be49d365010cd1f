/*
 * An Rx error callback for the editor; it holds on to the activity for as long as the subscription
 * keeps it.
 */
package com.quavaria.image.features.annoimage

import rx.functions.Action1
import timber.log.Timber

internal class ErrorLoggerAndHideProgress(private val activity: AnnotateImageActivity) : Action1<Throwable> {

  /**
   * The error is logged and the colour strip closes.
   */
  override fun call(error: Throwable) {
    Timber.e(error)
    activity.hideColorPicker()
  }
}
