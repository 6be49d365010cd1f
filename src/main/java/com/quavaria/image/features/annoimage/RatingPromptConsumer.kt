/*
 * Shows the rating prompt when a URI arrives; the URI itself is not used, and an absent view is
 * skipped.
 */
package com.quavaria.image.features.annoimage

import android.net.Uri
import android.view.View
import rx.functions.Action1

internal class RatingPromptConsumer(private val activity: AnnotateImageActivity) : Action1<Uri> {

  override fun call(uri: Uri) {
    activity.promptView?.visibility = View.VISIBLE
  }
}
