/*
 * Handles a row picked in the tool popup; the Int half of the pair is never read.
 */
package com.quavaria.image.features.annoimage

import rx.functions.Action1

internal class ToolPickConsumer(private val activity: AnnotateImageActivity) : Action1<Pair<ToolType?, Int>> {

  /**
   * Closes the popup; a picked tool becomes its group's current tool, starts in place of the
   * group's tool if that holds nothing yet, and shows as the group's icon. The placeholder row of a
   * group without tools names none.
   */
  override fun call(pick: Pair<ToolType?, Int>) {
    activity.toolPopup?.dismiss()
    // The popup is already closed by this point, so a row with no tool only dismisses it.
    val tool = pick.first ?: return
    activity.setCurrentTool(tool)
    activity.annotateView?.removeLastTool()
    activity.setAnnotateTool(tool)
    activity.toolbarAdapter?.notifyDataSetChanged()
  }
}
