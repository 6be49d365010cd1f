/*
 * The error callback for palette generation, a single shared object that only logs through Timber.
 */
package com.quavaria.image.features.annoimage

import rx.functions.Action1
import timber.log.Timber

/**
 * Without a palette the editor keeps the theme's colours.
 */
internal object PaletteErrorLogger : Action1<Throwable> {
  override fun call(error: Throwable) {
    Timber.e(error, "Palette generation failed")
  }
}
