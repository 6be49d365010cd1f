package com.quavaria.image.features.annoimage.rectangle

import rx.functions.Action1
import rx.plugins.RxJavaHooks

private object ErrorLogConsumer : Action1<Throwable> {
	
	/**
	 * The error goes only to RxJavaHooks.onError and is not rethrown here.
	 */
	override fun call(error: Throwable) {
		RxJavaHooks.onError(error)
	}
}
