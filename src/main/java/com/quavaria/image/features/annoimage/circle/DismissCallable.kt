package com.quavaria.image.features.annoimage.circle

/**
 * Pixelates and updates the host when called
 */
internal class DismissCallable(private val host: CircleShapeTool) : g.c.n<g.b_2<Unit>> {
    /**
     * Pixelation always runs before the host update is awaited.
     */
    override fun call(): g.b_2<Unit> {
        host.doPixelate()
        host.awaitUpdateWithResult()
        return g.b_2.a(Unit, Unit)
    }
}
