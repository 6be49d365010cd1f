/*
 * A single shared listener for the upgrade dialog's cancel button; it only closes the dialog.
 */
package com.quavaria.image.features.annoimage

import android.content.DialogInterface

internal object UpgradeCancelClickListener : DialogInterface.OnClickListener {

  override fun onClick(dialog: DialogInterface?, which: Int) {
    dialog?.dismiss()
  }
}
