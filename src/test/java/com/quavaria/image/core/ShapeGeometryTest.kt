/*
 * Checks the core geometry, text and drawing helpers by calling them directly with fixed values
 * under Robolectric. No activity is built and the tests share no state. Each assertion pins one
 * rule, such as sign handling, edge inclusion or the zero-area case.
 */
package com.quavaria.image.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import com.quavaria.image.features.annoimage.ToolType
import com.quavaria.image.features.annoimage.shape.ShapeRange
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShapeGeometryTest {

    @Test
    fun shapeIsTooSmallOnlyWhenBothSidesAreUnderTheMinimum() {
        // Both sides, 10 and 12, are under the 16 minimum, so the shape counts as too small.
        assertTrue(isInBoundingRatio(10f, 12f, 16f))
        // A drag up or to the left gives negative sides.
        assertTrue(isInBoundingRatio(-10f, -12f, 16f))
        // One side of 200 is enough to pass, even though the other side is 0.
        assertFalse(isInBoundingRatio(200f, 0f, 16f))
        // A side of -16 has a magnitude of exactly 16, which is not under 16, so the test is
        // strict and uses magnitudes.
        assertFalse(isInBoundingRatio(-3f, -16f, 16f))
    }

    @Test
    fun boundingBoxAndHitTestIgnoreDragDirection() {
        // The points are given end first, yet the box comes out with the smaller coordinate first
        // on each axis.
        assertEquals(ShapeRange(50, 250, 100, 160), makeBoundingBox(PointF(250f, 160f), PointF(50f, 100f)))
        // A point on the left edge counts as inside, so edges are inclusive; at x 49 the point is
        // one pixel out.
        assertTrue(isPointInRect(PointF(50f, 160f), 50f, 250f, 100f, 160f))
        assertFalse(isPointInRect(PointF(49f, 130f), 50f, 250f, 100f, 160f))
        // This is a 3-4-5 triangle: dx 3 and dy 4 give a distance of 5.
        assertEquals(5f, distanceBetween(PointF(1f, 1f), PointF(4f, 5f)), 0.001f)
    }

    @Test
    fun intersectionPercentIsOfThisRectanglesArea() {
        val line = Rect(0, 0, 100, 20)
        // The line's area is 100 x 20 = 2000. The overlap is x 75..100 by y 0..20 = 500, which is
        // 25% of this rectangle, not of the other one.
        assertEquals(25, line.intersectionPercent(Rect(75, -10, 300, 300)))
        assertEquals(100, line.intersectionPercent(Rect(-5, -5, 200, 200)))
        // Rectangles that only touch at x 100 have zero-width overlap, which gives 0.
        assertEquals(0, line.intersectionPercent(Rect(100, 0, 200, 20)))
        // A zero-width rectangle has no area, and the result is 0.
        assertEquals(0, Rect(10, 10, 10, 30).intersectionPercent(Rect(0, 0, 50, 50)))
    }

    @Test
    fun wordsAreSplitOnAnyWhitespace() {
        // Leading, doubled and trailing whitespace and the newline make no empty words, leaving
        // "two", "words" and "more".
        assertEquals(3, countWords("  two  words\nmore "))
        assertEquals(1, countWords("Hello"))
        assertEquals(0, countWords("   "))
    }

    @Test
    fun onlyHideStylesUseTheSourceBitmap() {
        // The list is compared in enum declaration order, so the order matters as well as the
        // membership.
        assertEquals(listOf(ToolType.HIDE_RECTANGLE_PIXELATE, ToolType.HIDE_RECTANGLE_BLUR,
                ToolType.HIDE_CIRCLE_PIXELATE, ToolType.HIDE_CIRCLE_BLUR,
                ToolType.HIDE_FREEFORM_PIXELATE, ToolType.HIDE_FREEFORM_BLUR),
                ToolType.values().filter { it.usesSourceBitmap() })
    }

    @Test
    fun markerIsDrawnAboveItsPointAndKeepsOffItsShapesColour() {
        val image = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)
        // A white pixel 30 above the point and a still-transparent pixel at the point show that
        // the marker sits above its point.
        drawMarker(Canvas(image), 30f, 50f, null, Paint().apply { color = Color.WHITE }, Color.BLACK, 8f, 30f)
        assertEquals(Color.WHITE, image.getPixel(30, 20))
        assertEquals(0, image.getPixel(30, 50))
        // When the first two colours match, the third is returned; otherwise the first is kept, as
        // the red case shows.
        assertEquals(Color.BLACK, selectIfEqual(Color.WHITE, Color.WHITE, Color.BLACK))
        assertEquals(Color.RED, selectIfEqual(Color.RED, Color.WHITE, Color.BLACK))
    }
}
