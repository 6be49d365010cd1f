package com.quavaria.image.features.annoimage.rectangle

import g.c.b_2

private object ErrorLogConsumer : b_2<Throwable> {
	
	/**
	 * The error goes only to h.a.b_2.a and is not rethrown here.
	 */
	override fun a(error: Throwable) {
		h.a.b_2.a(error)
	}
}
