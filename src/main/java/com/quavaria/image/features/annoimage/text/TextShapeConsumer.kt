/*
 * Receives a tool-type pair from the style picker, closes the style popup if one is open, applies
 * the tool type as the text style and redraws.
 */
package com.quavaria.image.features.annoimage.text

import com.quavaria.image.features.annoimage.ToolType
import rx.functions.Action1

internal class TextShapeConsumer(private val owner: TextToolController) : Action1<Pair<ToolType, Int>> {
    override fun call(result: Pair<ToolType, Int>) {
        owner.stylePopup?.dismiss()
        owner.setToolStyle(result.first)

        owner.mView.invalidate()
    }
}
