/*
 * Handles a tap on a tool group's button, which arrives as the tapped view paired with its group.
 */
package com.quavaria.image.features.annoimage

import android.view.View
import rx.functions.Action1

internal class ToolSelectionConsumer(private val activity: AnnotateImageActivity) : Action1<Pair<View, ToolType>> {

  /**
   * CROP with premium on sends the image to the cropper. Every other tap goes through
   * activateTool, which opens the upgrade dialog for a locked group; a group it starts gets its
   * tool popup on the tapped button.
   */
  override fun call(selection: Pair<View, ToolType>) {
    val (button, group) = selection
    // This check comes before activateTool, so a premium crop never reaches it and opens no popup.
    if (group == ToolType.CROP && activity.isPremium) {
      activity.startCrop(activity.imageUri)
    } else if (activity.activateTool(group)) {
      activity.updateToolPopup(button, ToolResources.getGroupTools(group))
    }
  }
}
