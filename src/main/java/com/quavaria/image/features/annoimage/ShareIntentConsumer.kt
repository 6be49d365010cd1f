/*
 * Receives the finished share intent and takes charge of the captured bitmap from then on.
 */
package com.quavaria.image.features.annoimage

import android.content.Intent
import android.graphics.Bitmap
import com.quavaria.image.R
import rx.functions.Action1

internal class ShareIntentConsumer(
    private val activity: AnnotateImageActivity,
    private val bitmap: Bitmap
) : Action1<Intent> {

  /**
   * The file is written by now, so the captured bitmap is recycled before the chooser opens.
   */
  override fun call(shareIntent: Intent) {
    // After this line, nothing may draw or read the bitmap again.
    bitmap.recycle()
    activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_image_title)))
  }
}
