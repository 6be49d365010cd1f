/*
 * Handles a style popup choice: dismisses the popup if one exists, applies the chosen tool type,
 * ignores the Int, and redraws the view.
 */
package com.quavaria.image.features.annoimage.freeform

import com.quavaria.image.features.annoimage.ToolType

import rx.functions.Action1

internal class PopupColorSubscriber(private val tool: FreeformTool) :
        Action1<Pair<ToolType, Int>> {

    override fun call(selection: Pair<ToolType, Int>) {
        tool.stylePopup?.dismiss()
        tool.setToolStyle(selection.first)
        tool.mView.invalidate()
    }
}
