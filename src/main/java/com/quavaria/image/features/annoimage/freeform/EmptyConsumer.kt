/*
 * A subscriber action that ignores each Unit value it receives.
 */
package com.quavaria.image.features.annoimage.freeform

import rx.functions.Action1

internal object EmptyConsumer : Action1<Unit> {
    override fun call(unit: Unit) {
        // Nothing
    }
}
