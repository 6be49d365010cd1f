package com.quavaria.image.features.annoimage.circle

import com.quavaria.image.features.annoimage.ToolType

/**
 * Popup listener to adjust tool drawing style
 */
internal class CirclePopupListener(private val host: CircleShapeTool) : g.c.b_2<Pair<ToolType, Int>> {
    /**
     * The pair's Int is ignored; invalidating redraws the view with the new style.
     */
    override fun a(pair: Pair<ToolType, Int>) {
        host.popupWindow?.dismiss()
        host.toolStyle = pair.first
        host.view.invalidate()
    }

}
