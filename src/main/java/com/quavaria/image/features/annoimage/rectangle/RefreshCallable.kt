package com.quavaria.image.features.annoimage.rectangle

import g.b_2
import g.c.n

private class RefreshCallable(private val view: RectangleTool) : n<b_2<Unit>> {

	override fun call(): b_2<Unit> {
		// Pixelate setup runs before blur setup, since Kotlin evaluates arguments left to right.
		return b_2.a(view.setupPixelateShader(), view.setupBlurShader2())
	}
}
