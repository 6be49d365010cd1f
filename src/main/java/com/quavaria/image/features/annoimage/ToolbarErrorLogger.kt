/*
 * A shared error callback that logs the throwable through Timber and changes no state.
 */
package com.quavaria.image.features.annoimage

import rx.functions.Action1
import timber.log.Timber

internal object ToolbarErrorLogger : Action1<Throwable> {

  override fun call(throwable: Throwable) {
    Timber.e(throwable)
  }
}
