/*
 * Builds an observable from the tool's pixelate and blur shader setups; both run in that order as
 * soon as call() is invoked.
 */
package com.quavaria.image.features.annoimage.rectangle

import rx.Observable
import rx.functions.Func0

private class RefreshCallable(private val tool: RectangleTool) : Func0<Observable<Unit>> {

	override fun call(): Observable<Unit> {
		return Observable.just(tool.setupPixelateShader(), tool.setupBlurShader())
	}
}
