/*
 * Holds off building the share intent from the bitmap until call() runs, so the work happens on
 * whatever thread calls it.
 */
package com.quavaria.image.features.annoimage

import android.content.Intent
import android.graphics.Bitmap
import java.util.concurrent.Callable

internal class ShareIntentCallable(
    private val activity: AnnotateImageActivity,
    private val bitmap: Bitmap
) : Callable<Intent> {

  /**
   * Runs off the main thread: the file is written before the intent is returned.
   */
  override fun call(): Intent {
    return activity.buildShareIntent(bitmap)
  }
}
