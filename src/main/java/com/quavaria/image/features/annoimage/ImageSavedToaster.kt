/*
 * The success callback of a save: it does not read the saved URI and only shows a short
 * confirmation toast.
 */
package com.quavaria.image.features.annoimage

import android.net.Uri
import android.widget.Toast
import com.quavaria.image.R
import rx.functions.Action1

internal class ImageSavedToaster(private val activity: AnnotateImageActivity) : Action1<Uri> {

  override fun call(uri: Uri) {
    Toast.makeText(activity, R.string.image_saved, Toast.LENGTH_SHORT).show()
  }
}
