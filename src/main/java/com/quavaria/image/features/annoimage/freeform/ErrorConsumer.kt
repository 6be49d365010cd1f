package com.quavaria.image.features.annoimage.freeform

import rx.functions.Action1
import rx.plugins.RxJavaHooks

/**
 * Every Throwable is passed to RxJavaHooks.onError and nothing else is done here.
 */
internal object ErrorConsumer : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        RxJavaHooks.onError(throwable)
    }
}
