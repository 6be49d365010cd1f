package com.quavaria.image.features.annoimage.rectangle

import com.quavaria.image.features.annoimage.ToolType
import g.c.b_2

private class StyleChangeConsumer(private val view: RectangleTool) : b_2<Pair<ToolType, Int>> {

	override fun a(pair: Pair<ToolType, Int>) {
		// Skipped when no popup is showing; the redraw comes after the style is applied.
		view.getPopupWindow()?.dismiss()
		view.applyToolStyle(pair.first)
		view.view.invalidate()
	}
}
