package com.quavaria.image.features.annoimage.circle

import rx.Observable
import rx.functions.Func0

/**
 * Pixelates and blurs the host's source bitmap when called
 */
internal class DismissCallable(private val host: CircleShapeTool) : Func0<Observable<Unit>> {
    /**
     * Pixelation runs first, because the blur writes its result back into the source bitmap.
     */
    override fun call(): Observable<Unit> {
        host.pixelateSource()
        host.applyBlur()
        return Observable.just(Unit, Unit)
    }
}
