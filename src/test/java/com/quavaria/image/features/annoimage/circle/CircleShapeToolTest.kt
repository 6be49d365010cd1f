/*
 * Drives the circle and hide-circle tools through ToolTestHost gestures and checks the rendered
 * bitmap pixel by pixel against the host's blue photo and the green colour that shapeHost sets. A
 * typical sequence is: drag to draw, tap the settings mark, pickStyle to restyle, then plain().
 * plain() finishes the tool, so selection marks drop out of the image and the shape is left
 * unselected. shapeHost swaps the Rx computation scheduler for an immediate one. The narrow-photo
 * case instead runs its work on the real threads and waits for it with idleUntil.
 */
package com.quavaria.image.features.annoimage.circle

import android.graphics.Bitmap
import android.graphics.Color
import com.quavaria.image.features.annoimage.ToolTestHost
import com.quavaria.image.features.annoimage.ToolType
import com.quavaria.image.features.annoimage.count
import com.quavaria.image.features.annoimage.idleUntil
import com.quavaria.image.features.annoimage.toolTypes
import com.quavaria.image.features.annoimage.rectangle.pickStyle
import com.quavaria.image.features.annoimage.rectangle.plain
import com.quavaria.image.features.annoimage.rectangle.shapeHost
import com.quavaria.image.features.annoimage.rectangle.stripes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.plugins.RxJavaHooks

/**
 * A drag from (60, 80) to (240, 220) squares its box to [80, 220]: a circle of radius 70 about
 * (150, 150), with the settings mark above the top-right corner and the delete mark above the top-left.
 */
@RunWith(RobolectricTestRunner::class)
class CircleShapeToolTest {

    /**
     * Without this reset, the immediate-scheduler hook from shapeHost would stay installed in
     * later tests. That includes pixelateFinishesOnANarrowPhoto, which needs the real computation
     * threads.
     */
    @After
    fun resetRx() = RxJavaHooks.reset()

    @Test
    fun dragDrawsStrokeAndPickedStylesRedrawIt() {
        val host = shapeHost(ToolType.SHAPE_CIRCLE)
        host.drag(60f, 80f, 240f, 220f)
        var image = host.plain()
        // Counts the green pixels in the band y 76..84 across the circle's top (y 80) near x 150.
        // This solid count is the baseline the dotted style is measured against.
        val stroke = image.count(Color.GREEN, 100, 76, 200, 84)
        assertEquals(Color.GREEN, image.getPixel(150, 80))
        // A radius of 70 about (150, 150) puts the top at y 80 and the right side at x 220.
        assertEquals(Color.GREEN, image.getPixel(220, 150))
        assertEquals(Color.BLUE, image.getPixel(150, 150))
        // (82, 82) lies in the box but about hypot(68, 68) ≈ 96 from the centre, outside the
        // circle, so it keeps the photo.
        assertEquals(Color.BLUE, image.getPixel(82, 82))

        // The settings mark: the top-right corner (220, 80) less the 36 px offset gives y 44.
        host.tap(220f, 44f)
        host.pickStyle(ToolType.SHAPE_CIRCLE_DOTTED)
        assertNull(host.latestWindow())
        image = host.plain()
        // Dashes leave gaps, so the same band keeps between a third and four fifths of the solid
        // count.
        assertTrue(image.count(Color.GREEN, 100, 76, 200, 84) in stroke / 3..stroke * 4 / 5)

        host.tap(220f, 44f)
        host.pickStyle(ToolType.SHAPE_CIRCLE_FILL)
        image = host.plain()
        assertEquals(Color.GREEN, image.getPixel(150, 150))
        assertEquals(Color.BLUE, image.getPixel(82, 82))
    }

    @Test
    fun bodyDragMovesCornerDragResizesDeleteMarkRemoves() {
        val host = shapeHost(ToolType.SHAPE_CIRCLE)
        host.drag(60f, 80f, 240f, 220f)
        host.tap(220f, 44f)
        host.pickStyle(ToolType.SHAPE_CIRCLE_FILL)

        // Moved by (20, 20): centre (170, 170), box [100, 240].
        host.drag(150f, 150f, 170f, 170f)
        var image = host.plain()
        // (90, 150) is left of the moved box. (230, 170) is 60 from the new centre, inside the
        // circle; (258, 185) is about 89 away, outside it.
        assertEquals(Color.BLUE, image.getPixel(90, 150))
        assertEquals(Color.GREEN, image.getPixel(230, 170))
        assertEquals(Color.BLUE, image.getPixel(258, 185))

        // The bottom-right corner to (270, 270): box [100, 270], centre (185, 185), radius 85.
        host.drag(240f, 240f, 270f, 270f)
        image = host.plain()
        // (258, 185) is now 73 from (185, 185), inside the radius of 85. The top is at y 100, so
        // (185, 105) is on the disc and (185, 95) is above it.
        assertEquals(Color.GREEN, image.getPixel(258, 185))
        assertEquals(Color.GREEN, image.getPixel(185, 105))
        assertEquals(Color.BLUE, image.getPixel(185, 95))

        // Unselected, the circle shows no delete mark, and a tap there removes nothing; a tap on the
        // body selects it again.
        host.tap(100f, 64f)
        // (100, 64) is the new top-left (100, 100) less 36. The image from the plain() call above
        // must come back unchanged.
        assertTrue(image.sameAs(host.plain()))
        host.tap(185f, 185f)
        host.tap(100f, 64f)
        // After the tap on the body reselects the circle, the mark tap deletes it and every pixel
        // is the photo's blue again.
        assertEquals(300 * 300, host.plain().count(Color.BLUE))
    }

    @Test
    fun dragShorterThanMinimumLeavesNothing() {
        val host = shapeHost(ToolType.SHAPE_CIRCLE)
        // A 10 by 12 px drag, about 15.6 px long.
        host.drag(100f, 100f, 110f, 112f)
        // Uses render(), not plain(), so even a leftover mark or handle would show up as non-blue
        // pixels.
        assertEquals(300 * 300, host.render().count(Color.BLUE))
        // No short circle is left to catch the next press by its corner: a new circle starts there.
        host.drag(120f, 125f, 220f, 225f)
        // The box [120, 220] x [125, 225] is already square: radius 50 about (170, 175), with its
        // top at (170, 125).
        assertEquals(Color.GREEN, host.plain().getPixel(170, 125))
    }

    @Test
    fun hidePixelateAndBlurChangeOnlyTheInside() {
        val photo = stripes()
        val host = shapeHost(ToolType.HIDE_CIRCLE, photo)
        host.drag(60f, 80f, 240f, 220f)
        // Counts pixels that differ from the photo, either inside radius 68 or outside radius 72
        // of (150, 150). The ring between is skipped so the anti-aliased edge counts on neither
        // side.
        fun changes(image: Bitmap, inside: Boolean): Int = (0 until 300).sumOf { y ->
            (0 until 300).count { x ->
                val d = Math.hypot(x - 150.0, y - 150.0)
                (if (inside) d < 68 else d > 72) && image.getPixel(x, y) != photo.getPixel(x, y)
            }
        }
        val pixelated = host.plain()
        // A disc of radius 68 holds about 14,500 pixels. Each pixelate block takes one stripe's
        // colour, so about half of them change.
        assertTrue(changes(pixelated, true) in 6500..8000)
        assertEquals(0, changes(pixelated, false))

        host.tap(220f, 44f)
        host.pickStyle(ToolType.HIDE_CIRCLE_BLUR)
        val blurred = host.plain()
        // Blur mixes the black and white columns, so nearly every inside pixel changes.
        assertTrue(changes(blurred, true) > 14000)
        assertEquals(0, changes(blurred, false))
    }

    /** On the app's own computation threads, a hide circle or stroke on a photo under 35 px wide gets its mosaic. */
    @Test
    fun pixelateFinishesOnANarrowPhoto() {
        // Cyan keeps its value in the mosaic's RGB_565.
        val photoColor = Color.CYAN
        for (type in listOf(ToolType.HIDE_CIRCLE, ToolType.HIDE_FREEFORM)) {
            // Built without shapeHost, so no scheduler hook is installed and the mosaic is
            // prepared on the real computation threads.
            val host = ToolTestHost(30, 30, photoColor).apply { start(type) }
            host.drag(4f, 4f, 26f, 26f)
            // A uniform photo's mosaic has the photo's own colour, so idleUntil keeps going until
            // (15, 15) shows cyan.
            idleUntil { host.plain().getPixel(15, 15) == photoColor }
        }
    }
}
