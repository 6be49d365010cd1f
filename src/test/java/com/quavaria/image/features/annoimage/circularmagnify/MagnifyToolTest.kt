/*
 * Checks the magnify tools over a gradient photo, reading each rendered pixel's red and green to
 * learn which photo pixel it shows. One shared scenario runs for both the rectangle and the
 * circle. It draws a box, moves it by its body, resizes it by its corner, deletes it with
 * tapDeleteMark, and then checks that a short drag leaves nothing behind. Two more tests cover
 * delete marks that act only on the selected shape and an anchor dragged out of its box.
 */
package com.quavaria.image.features.annoimage.circularmagnify

import android.graphics.Bitmap
import android.graphics.Color
import com.quavaria.image.features.annoimage.ToolTestHost
import com.quavaria.image.features.annoimage.ToolType
import com.quavaria.image.features.annoimage.showcase.tapDeleteMark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/**
 * Magnify tools over a photo whose red is x and green is y, so each pixel tells which photo pixel
 * it shows. The anchor takes presses within 32 px of it.
 */
@RunWith(RobolectricTestRunner::class)
class MagnifyToolTest {

    /**
     * 256 px each way, so red and green can both equal the coordinate, which tops out at 255; blue
     * stays 0.
     */
    private fun host(type: ToolType) = ToolTestHost(photo = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
            .apply { for (x in 0 until 256) for (y in 0 until 256) setPixel(x, y, Color.rgb(x, y, 0)) }).apply {
        start(type)
        idle()
    }

    /** Asserts that the view at (x, y) shows the photo's pixel (px, py), give or take one. */
    private fun ToolTestHost.shows(x: Int, y: Int, px: Int, py: Int) {
        val c = render().getPixel(x, y)
        // Blue must be 0 because the photo has none, so any pixel in the tool's colour or from a
        // mark fails. One step of slack allows for rounding in the scaling.
        assertTrue("($x, $y) shows ${Color.red(c)}, ${Color.green(c)}",
                abs(Color.red(c) - px) <= 1 && abs(Color.green(c) - py) <= 1 && Color.blue(c) == 0)
    }

    private fun magnifyMovesResizesDeletes(type: ToolType) = host(type).run {
        // The box [30, 130] has its centre at (80, 80). At twice the size, (100, 80) shows 80 + 20
        // / 2 = 90.
        drag(30f, 30f, 130f, 130f)
        // Twice the size about the centre (80, 80), where the anchor sits in the tool's colour.
        shows(100, 80, 90, 80)
        assertEquals(view.getMCurrentColor(), render().getPixel(80, 80))
        // The body follows the finger: centre (100, 100).
        drag(40f, 80f, 60f, 100f)
        // The press at (40, 80) was in the body and 40 px from the anchor, beyond its reach, so
        // the box moved. (130, 100) shows 100 + 30 / 2 = 115.
        shows(130, 100, 115, 100)
        // (40, 100) is left of the moved box [50, 150], so it shows the photo unchanged.
        shows(40, 100, 40, 100)
        // The bottom right corner follows the finger: [50, 190], centre (120, 120).
        drag(150f, 150f, 190f, 190f)
        // 120 + 40 / 2 = 140.
        shows(160, 120, 140, 120)
        tapDeleteMark(190f, 50f)
        // With the shape gone, the view shows the photo itself.
        shows(160, 120, 160, 120)
        // A drag shorter than the minimum leaves no shape behind to catch the next press by its corner.
        drag(100f, 100f, 108f, 108f)
        drag(128f, 128f, 220f, 220f)
        shows(110, 160, 110, 160)
        // The new box [128, 220] has its centre at (174, 174), so (194, 174) shows 174 + 20 / 2 =
        // 184.
        shows(194, 174, 184, 174)
    }

    @Test
    fun rectangleEnlargesMovesResizesDeletes() = magnifyMovesResizesDeletes(ToolType.MAGNIFY_RECTANGLE)

    @Test
    fun circleEnlargesMovesResizesDeletes() = magnifyMovesResizesDeletes(ToolType.MAGNIFY_CIRCLE)

    @Test
    fun deleteMarksActOnlyOnTheSelectedShape() {
        for (type in listOf(ToolType.MAGNIFY_RECTANGLE, ToolType.MAGNIFY_CIRCLE)) host(type).run {
            // C at the right, A about (100, 125), and below A the selected B, whose delete mark lies
            // over A's body.
            drag(214f, 110f, 254f, 150f)
            drag(20f, 60f, 180f, 190f)
            drag(60f, 220f, 110f, 252f)
            val rectangle = type == ToolType.MAGNIFY_RECTANGLE
            // For the circle, 101 is B's centre x of 85 plus 16, half its 32 px height.
            val markX = if (rectangle) 110f else 101f
            // A drag from B's mark removes B and moves neither A nor C.
            drag(markX, 184f, markX + 20f, 204f)
            shows(85, 240, 85, 240)
            // A still enlarges about (100, 125): 100 − 30 / 2 = 85 and 125 − 10 / 2 = 120.
            shows(70, 115, 85, 120)
            // C's centre is (234, 130), so (246, 130) shows 234 + 12 / 2 = 240.
            shows(246, 130, 240, 130)
            // A is not selected: a tap where its delete mark would be removes nothing.
            tapDeleteMark(if (rectangle) 180f else 165f, 60f)
            // The tap hit where A's delete mark would be: x 180 for the rectangle, or x 165 for
            // the circle, whose side is A's 130 px height about x 100.
            shows(70, 115, 85, 120)
        }
    }

    @Test
    fun anchorDraggedOutsideKeepsEnlargingItsSpotAndIsJoinedByALine() {
        for (type in listOf(ToolType.MAGNIFY_RECTANGLE, ToolType.MAGNIFY_CIRCLE)) host(type).run {
            drag(30f, 30f, 130f, 130f)
            // Starts on the anchor at the centre (80, 80), so only the anchor moves and the box
            // stays put.
            drag(80f, 80f, 200f, 60f)
            // The box, still centred at (80, 80), now enlarges about (200, 60): 200 + 10 / 2 =
            // 205.
            shows(90, 80, 205, 60)
            val image = render()
            assertEquals(view.getMCurrentColor(), image.getPixel(200, 60))
            // (160, 66) lies on the line from the box centre to the anchor: 80 − 20 × 80 / 120 ≈
            // 66.7.
            assertEquals(view.getMCurrentColor(), image.getPixel(160, 66))
        }
    }
}
