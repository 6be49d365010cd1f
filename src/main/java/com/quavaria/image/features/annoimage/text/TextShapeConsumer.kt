package com.quavaria.image.features.annoimage.text

import com.quavaria.image.features.annoimage.ToolType
import g.c.b_2

/**
 * Only the ToolType half of the pair is read; the Int is not used.
 */
internal class TextShapeConsumer(private val owner: TextToolController) : b_2<Pair<ToolType, Int>> {
    override fun a(result: Pair<ToolType, Int>) {
        // Closes the style popup before applying the chosen style and redrawing.
        owner.stylePopup?.dismiss()
        owner.applyToolStyle(result.first)

        owner.view.invalidate()
    }
}
