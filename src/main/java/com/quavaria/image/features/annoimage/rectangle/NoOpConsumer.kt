/*
 * Accepts a Unit value and deliberately does nothing with it.
 */
package com.quavaria.image.features.annoimage.rectangle

import rx.functions.Action1

private object NoOpConsumer : Action1<Unit> {

	override fun call(unit: Unit) {
		//no op
	}
}
