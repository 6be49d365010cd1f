/*
 * Handles a style choice by closing any open popup, applying the pair's tool type while ignoring
 * its Int, then invalidating the view so it redraws with that style.
 */
package com.quavaria.image.features.annoimage.rectangle

import com.quavaria.image.features.annoimage.ToolType
import rx.functions.Action1

private class StyleChangeConsumer(private val tool: RectangleTool) : Action1<Pair<ToolType, Int>> {

	override fun call(pair: Pair<ToolType, Int>) {
		tool.popupWindow?.dismiss()
		tool.setToolStyle(pair.first)
		tool.mView.invalidate()
	}
}
