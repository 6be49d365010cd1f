/*
 * Passes a dialog's button press on to the activity; which dialog it was and which button are
 * ignored.
 */
package com.quavaria.image.features.annoimage

import android.content.DialogInterface

internal class ActivityActionClickListener(private val activity: AnnotateImageActivity) :
    DialogInterface.OnClickListener {

  /**
   * The exit prompt's "yes": drops the dialogs and leaves the screen.
   */
  override fun onClick(dialog: DialogInterface?, which: Int) {
    activity.clearDialogReferences()
  }
}
