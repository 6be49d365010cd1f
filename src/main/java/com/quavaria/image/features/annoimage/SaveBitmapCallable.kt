/*
 * Puts the activity's file write inside a Callable, so the write happens only when call() runs, on
 * the calling thread; exceptions from the write propagate out of call().
 */
package com.quavaria.image.features.annoimage

import android.graphics.Bitmap
import android.net.Uri
import java.util.concurrent.Callable

internal class SaveBitmapCallable(
    private val activity: AnnotateImageActivity,
    private val bitmap: Bitmap
) : Callable<Uri> {

  /**
   * Runs off the main thread; gives the MediaStore URI of the written file.
   */
  override fun call(): Uri {
    return activity.writeBitmapToFile(bitmap)
  }
}
