/*
 * Closes the host tool's popup when a style is picked, applies the picked tool type, then triggers
 * a redraw.
 */
package com.quavaria.image.features.annoimage.circle

import com.quavaria.image.features.annoimage.ToolType
import rx.functions.Action1

/**
 * Popup listener to adjust tool drawing style
 */
internal class CirclePopupListener(private val host: CircleShapeTool) : Action1<Pair<ToolType, Int>> {
    override fun call(pair: Pair<ToolType, Int>) {
        host.popupWindow?.dismiss()
        host.applyToolStyle(pair.first)
        host.mView.invalidate()
    }

}
