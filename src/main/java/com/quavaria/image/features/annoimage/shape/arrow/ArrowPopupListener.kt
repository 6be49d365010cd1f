package com.quavaria.image.features.annoimage.shape.arrow

import com.quavaria.image.features.annoimage.ToolType

/**
 * to set the tool style of arrow
 */
internal class ArrowPopupListener<T>(private val host: ArrowTool) : g.c.b_2<Pair<ToolType, Int>> {

    /**
     * Only the chosen style is applied; the Int in the pair is ignored.
     */
    override fun a(pair: Pair<ToolType, Int>) {
        host.popupWindow?.dismiss()
        host.toolStyle = pair.first
        host.annotateView.invalidate()
    }
}
