/*
 * Connects the upgrade dialog's purchase button to the activity's purchase call.
 */
package com.quavaria.image.features.annoimage

import android.content.DialogInterface

internal class UpgradeClickListener(private val activity: AnnotateImageActivity) : DialogInterface.OnClickListener {

  /**
   * Starts the purchase for the tool on the dialog's page.
   */
  override fun onClick(dialog: DialogInterface?, which: Int) {
    // Without a carousel, the purchase is requested for ToolType.UNKNOWN.
    activity.purchaseTool(activity.upgradePopup?.currentTool ?: ToolType.UNKNOWN)
  }
}
