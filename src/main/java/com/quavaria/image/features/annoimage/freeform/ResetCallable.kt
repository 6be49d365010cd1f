/*
 * When called, applies the pixelate shader, then sets up the blur shader, and returns an
 * Observable emitting Unit twice.
 */
package com.quavaria.image.features.annoimage.freeform

import rx.Observable
import rx.functions.Func0

internal class ResetCallable(private val tool: FreeformTool) : Func0<Observable<Unit>> {

    override fun call(): Observable<Unit> {
        tool.applyPixelateShader()
        tool.setupBlurShader()
        return Observable.just(Unit, Unit)
    }
}
