/*
 * Checks the showcase tools, which dim the photo outside their shapes. lit reports, for each
 * sampled point, whether it shows the photo's own colour or a dimmed one, and fails on anything
 * else. tapDeleteMark finds the mark from the shape's top-right corner, less the
 * anchor_icon_offset dimension read in pixels. Each case draws, moves, resizes and deletes a
 * shape, checking which points are lit after each step, and ends by checking that a short drag
 * leaves nothing behind.
 */
package com.quavaria.image.features.annoimage.showcase

import android.graphics.Color
import com.quavaria.image.R
import com.quavaria.image.features.annoimage.ToolTestHost
import com.quavaria.image.features.annoimage.ToolType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** For each (x, y) pair: true where the photo shows as it is, false where it is dimmed. */
private fun ToolTestHost.lit(vararg xy: Int): List<Boolean> = render().let { out ->
    xy.toList().chunked(2).map { (x, y) ->
        val c = out.getPixel(x, y)
        // A dimmed pixel keeps some of the photo's blue, more than 0 but less than full.
        assertTrue("($x, $y)", c == photoColor || Color.blue(c) in 1 until Color.blue(photoColor))
        c == photoColor
    }
}

/** Taps the delete mark where it is drawn, above the shape's top right corner. */
fun ToolTestHost.tapDeleteMark(right: Float, top: Float) =
        tap(right, top - view.resources.getDimension(R.dimen.anchor_icon_offset))

/** Showcase tools over a 300 x 300 blue photo. */
@RunWith(RobolectricTestRunner::class)
class ShowcaseToolTest {

    /** A drag shorter than the minimum leaves no shape behind to catch the next press by its corner. */
    private fun ToolTestHost.shortDragLeavesNothing() {
        // An 8 by 8 px drag.
        drag(100f, 100f, 108f, 108f)
        drag(128f, 128f, 220f, 220f)
        // (120, 160) lies outside the new box [128, 220] and is dimmed; (190, 190) is inside and
        // lit.
        assertEquals(listOf(false, true), lit(120, 160, 190, 190))
    }

    @Test
    fun rectangleDimsOutsideMovesResizesDeletes() = ToolTestHost().run {
        start(ToolType.SHOWCASE_RECTANGLE)
        drag(30f, 30f, 130f, 130f)
        // (80, 80) is inside [30, 130]; (140, 80) and (20, 20) are outside.
        assertEquals(listOf(true, false, false), lit(80, 80, 140, 80, 20, 20))
        // Kept to compare the dimming once a second shape exists.
        val dimmed = render().getPixel(20, 20)
        // The body follows the finger: [50, 150].
        drag(80f, 80f, 100f, 100f)
        // (40, 100) is now left of the box, and (140, 100) is inside it.
        assertEquals(listOf(false, true), lit(40, 100, 140, 100))
        // The bottom right corner follows the finger: [50, 190].
        drag(150f, 150f, 190f, 190f)
        assertEquals(listOf(true), lit(170, 170))
        // A second shape is a second hole; the rest is dimmed once, not once per shape.
        drag(220f, 220f, 290f, 290f)
        assertEquals(listOf(true, true), lit(170, 170, 255, 255))
        assertEquals(dimmed, render().getPixel(20, 20))
        // The second shape is the selected one: a tap where the first one's delete mark would be
        // removes nothing, until a tap on its body selects it.
        tapDeleteMark(190f, 50f)
        // (190, 50) was the first shape's top-right corner; both holes remain.
        assertEquals(listOf(true, true), lit(170, 170, 255, 255))
        tap(120f, 120f)
        tapDeleteMark(190f, 50f)
        // The first hole is gone, and the second shape is still lit.
        assertEquals(listOf(false, true), lit(120, 120, 255, 255))
        shortDragLeavesNothing()
    }

    @Test
    fun circleDimsOutsideMovesResizesDeletes() = ToolTestHost().run {
        start(ToolType.SHOWCASE_CIRCLE)
        drag(30f, 30f, 130f, 130f)
        // A hole of radius 50 about (80, 80): the corners of its box stay dimmed.
        assertEquals(listOf(true, false, false), lit(80, 110, 120, 120, 200, 200))
        // The body follows the finger: centre (100, 100).
        drag(80f, 80f, 100f, 100f)
        // Measured from (100, 100): (60, 60) is about 57 away, (130, 130) about 42, and (170, 120)
        // about 73.
        assertEquals(listOf(false, true, false), lit(60, 60, 130, 130, 170, 120))
        // The bottom right corner follows the finger: centre (120, 120), radius 70.
        drag(150f, 150f, 190f, 190f)
        // (170, 120) is 50 from the new centre.
        assertEquals(listOf(true), lit(170, 120))
        // Once the tool is finished the circle shows no delete mark, and a tap there removes nothing.
        view.finishCurrentTool()
        tapDeleteMark(190f, 50f)
        assertEquals(listOf(true, false), lit(170, 120, 20, 20))
        // Without shapes nothing is dimmed.
        tap(120f, 120f)
        // The tap at (120, 120) just before selected the circle, so this tap deletes it.
        tapDeleteMark(190f, 50f)
        assertEquals(listOf(true, true), lit(120, 120, 20, 20))
        shortDragLeavesNothing()
    }
}
