/*
 * Covers the arrow tool. It draws the fat arrow the tool starts with, switches between styles
 * through the settings popup, moves the arrow by its shaft, drags its end point and deletes it
 * through its mark. Every case starts from arrowHost, which is shapeHost with one nearly level
 * arrow drawn and still selected. A few sample pixels show which parts of the arrow each style
 * draws.
 */
package com.quavaria.image.features.annoimage.shape.arrow

import android.graphics.Color
import com.quavaria.image.features.annoimage.ToolType
import com.quavaria.image.features.annoimage.count
import com.quavaria.image.features.annoimage.rectangle.pickStyle
import com.quavaria.image.features.annoimage.rectangle.plain
import com.quavaria.image.features.annoimage.rectangle.shapeHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.plugins.RxJavaHooks

/**
 * Arrows in green over a blue 300 x 300 photo, drawn from (50, 198) to (250, 202): the fat head
 * spans x 220..250 and y 171..231; thin heads are 10 px long and 20 px wide. The settings mark sits
 * 38 px above the top-left of the arrow's bounds, so (48, 150) reaches it for every style.
 */
@RunWith(RobolectricTestRunner::class)
class ArrowToolTest {

    @After
    fun resetRx() = RxJavaHooks.reset()

    private fun arrowHost() = shapeHost(ToolType.SHAPE_ARROW).apply { drag(50f, 198f, 250f, 202f) }

    @Test
    fun dragDrawsAFatArrowInTheChosenColour() {
        val image = arrowHost().plain()
        assertEquals(Color.GREEN, image.getPixel(150, 200))
        assertEquals(Color.GREEN, image.getPixel(225, 180))
        // (150, 180) is above the shaft and short of the head; (260, 200) is past the tip at x
        // 250.
        assertEquals(Color.BLUE, image.getPixel(150, 180))
        assertEquals(Color.BLUE, image.getPixel(260, 200))
    }

    @Test
    fun eachStylePickedFromThePopupRedrawsTheArrow() {
        val host = arrowHost()
        // Pixels: shaft, inside the fat head only, inside the thin end head, inside the start head.
        val points = listOf(150 to 200, 225 to 180, 244 to 197, 58 to 193)
        // mapOf keeps insertion order, so the styles are applied in this sequence. FAT comes last,
        // bringing the fat head back.
        val expected = mapOf(
                ToolType.SHAPE_ARROW_THIN to listOf(true, false, true, false),
                ToolType.SHAPE_ARROW_TWO_HEAD to listOf(true, false, true, true),
                ToolType.SHAPE_ARROW_LINE to listOf(true, false, false, false),
                ToolType.SHAPE_ARROW_FAT to listOf(true, true, true, false))
        for ((style, green) in expected) {
            // Each round reopens the popup, since picking a style closes it.
            host.tap(48f, 150f)
            host.pickStyle(style)
            val image = host.plain()
            // The style's name labels any failure.
            assertEquals(style.name, green, points.map { (x, y) -> image.getPixel(x, y) == Color.GREEN })
        }
    }

    @Test
    fun bodyDragMovesEndDragResizesDeleteMarkRemoves() {
        val host = arrowHost()
        // A press on the shaft moves the arrow 50 px down, so it now runs from (50, 248) to (250,
        // 252).
        host.drag(150f, 200f, 150f, 250f)
        var image = host.plain()
        assertEquals(Color.GREEN, image.getPixel(150, 250))
        assertEquals(Color.BLUE, image.getPixel(150, 200))

        // The end from (250, 252) to (280, 262): the head now reaches past x 250.
        host.drag(250f, 252f, 280f, 262f)
        // Uses render(), not plain(), so the arrow stays selected for the delete tap.
        image = host.render()
        assertEquals(Color.GREEN, image.getPixel(265, 260))

        // The fat arrow's bounds now start at y 225 and end at x 280.
        host.tap(282f, 188f)
        // The arrow is deleted, so only blue remains.
        assertEquals(300 * 300, host.plain().count(Color.BLUE))
    }

    @Test
    fun theHiddenDeleteMarkOfAnotherArrowRemovesNothing() {
        val host = arrowHost()
        // The number of green pixels in one fat arrow.
        val one = host.plain().count(Color.GREEN)
        // A second arrow 150 px higher is the selected one; the first, its bounds from (50, 171) to
        // (250, 231), shows no marks. A tap where its delete mark would be removes neither.
        host.drag(50f, 48f, 250f, 52f)
        // The second arrow, drawn last, is the selected one; this tap lands where the first
        // arrow's delete mark would be.
        host.tap(252f, 134f)
        // Both arrows remain, so there is twice the green.
        assertEquals(2 * one, host.plain().count(Color.GREEN))
    }

    @Test
    fun dragShorterThanMinimumLeavesNothing() {
        val host = shapeHost(ToolType.SHAPE_ARROW)
        host.drag(100f, 100f, 110f, 112f)
        assertEquals(300 * 300, host.render().count(Color.BLUE))
    }
}
