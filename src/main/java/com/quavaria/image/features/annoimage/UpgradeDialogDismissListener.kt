/*
 * Runs whenever the upgrade dialog closes, whether by a button or by cancelling; without a
 * carousel it does nothing.
 */
package com.quavaria.image.features.annoimage

import android.content.DialogInterface

internal class UpgradeDialogDismissListener(private val activity: AnnotateImageActivity) : DialogInterface.OnDismissListener {

  /**
   * Drops what was drawn on the demo view, so the dialog opens clean next time.
   */
  override fun onDismiss(dialog: DialogInterface?) {
    activity.upgradePopup?.refresh()
  }
}
