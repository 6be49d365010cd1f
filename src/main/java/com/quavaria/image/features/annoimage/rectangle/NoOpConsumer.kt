package com.quavaria.image.features.annoimage.rectangle

import g.c.b_2

private object NoOpConsumer : b_2<Unit> {

	/**
	 * The Unit value carries no data, so there is nothing to handle.
	 */
	override fun a(unit: Unit) {
		//no op
	}
}
