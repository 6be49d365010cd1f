/*
 * When called, builds the tool's pen layer first, then returns an Observable emitting a single
 * Unit.
 */
package com.quavaria.image.features.annoimage.freeform

import rx.Observable
import rx.functions.Func0

internal class HideCallable(private val tool: FreeformTool) : Func0<Observable<Unit>> {

    override fun call(): Observable<Unit> {
        tool.createPenLayer()
        return Observable.just(Unit)
    }
}
