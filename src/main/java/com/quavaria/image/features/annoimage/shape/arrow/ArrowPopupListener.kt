/*
 * Handles a style pick from the arrow popup by closing it, storing the picked tool type on the
 * host and requesting a redraw.
 */
package com.quavaria.image.features.annoimage.shape.arrow

import com.quavaria.image.features.annoimage.ToolType
import rx.functions.Action1

/**
 * to set the tool style of arrow
 */
internal class ArrowPopupListener<T>(private val host: ArrowTool) : Action1<Pair<ToolType, Int>> {

    override fun call(pair: Pair<ToolType, Int>) {
        host.popupWindow?.dismiss()
        host.toolStyleType = pair.first
        host.annotateView.invalidate()
    }
}
