/*
 * When called, runs the tool's text block detection first, then returns an Observable emitting one
 * Unit.
 */
package com.quavaria.image.features.annoimage.freeform

import rx.Observable
import rx.functions.Func0

internal class DismissCallable(private val tool: FreeformTool) :
        Func0<Observable<Unit>> {

    override fun call(): Observable<Unit> {
        tool.detectTextBlocks()
        return Observable.just(Unit)
    }
}
