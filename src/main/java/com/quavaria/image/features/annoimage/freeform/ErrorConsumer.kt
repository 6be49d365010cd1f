package com.quavaria.image.features.annoimage.freeform

import rx.functions.Action1

/**
 * Every Throwable is passed to h.a.b_2.a and nothing else is done here.
 */
internal object ErrorConsumer : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        h.a.b_2.a(throwable)
    }
}
