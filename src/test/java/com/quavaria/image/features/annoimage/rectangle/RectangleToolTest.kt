/*
 * Holds the helpers that every shape tool test shares, plus the rectangle tests. shapeHost builds
 * a host with an immediate computation scheduler and green as the colour, so callers must reset
 * RxJavaHooks afterwards, as each class does in its @After. pickStyle answers the popup opened by
 * tapping a settings mark. plain() finishes the tool and renders. stripes and changed let the hide
 * tests count the pixels a pixelate or blur touched; changed counts over a half-open box, so r and
 * bottom are excluded.
 */
package com.quavaria.image.features.annoimage.rectangle

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ListView
import com.quavaria.image.R
import com.quavaria.image.features.annoimage.ToolTestHost
import com.quavaria.image.features.annoimage.ToolType
import com.quavaria.image.features.annoimage.count
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers

/** Shapes tools in a view over a 300 x 300 photo; marks sit 36 px above the top corners. */
fun shapeHost(type: ToolType, photo: Bitmap? = null) = ToolTestHost(photo = photo).apply {
    // The hide styles prepare their shaders on the computation scheduler: run that work in place.
    RxJavaHooks.setOnComputationScheduler { Schedulers.immediate() }
    start(type)
    view.setCurrentColor(Color.GREEN)
    // Runs any work still pending before the caller's first gesture.
    idle()
}

/** Taps the row of [style] in the open style popup, as a finger does. */
fun ToolTestHost.pickStyle(style: ToolType) {
    // The popup must already be open from a tap on a settings mark; otherwise latestWindow() is
    // null and !! throws.
    val list = latestWindow()!!.findViewById<ListView>(R.id.popup_list_view)
    // Each adapter item is a Pair whose first element is the ToolType. first throws
    // NoSuchElementException when the popup does not offer style.
    val row = (0 until list.adapter.count).first { (list.adapter.getItem(it) as Pair<*, *>).first == style }
    // Builds a fresh row view from the adapter and clicks its icon, which is what applies the
    // style.
    list.adapter.getView(row, null, list).findViewById<View>(R.id.tool_icon).performClick()
    // Lets the redraw and the popup's dismissal happen before the caller looks.
    idle()
}

/** Shows the shapes without their selection marks. */
fun ToolTestHost.plain(): Bitmap {
    // Deselects the current shape. Its marks vanish from the image, and a tap where a mark was
    // does nothing until the shape is tapped again.
    view.finishCurrentTool()
    return render()
}

/** One-pixel black and white stripes, which every pixelate or blur changes. */
fun stripes(): Bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
    // Even columns are black, odd ones white.
    for (x in 0 until 300) for (y in 0 until 300) setPixel(x, y, if (x % 2 == 0) Color.BLACK else Color.WHITE)
}

/** How many pixels in the box differ between two images. */
fun changed(a: Bitmap, b: Bitmap, l: Int, t: Int, r: Int, bottom: Int) =
        (t until bottom).sumOf { y -> (l until r).count { x -> a.getPixel(x, y) != b.getPixel(x, y) } }

@RunWith(RobolectricTestRunner::class)
class RectangleToolTest {

    @After
    fun resetRx() = RxJavaHooks.reset()

    @Test
    fun dragDrawsStrokeAndPickedStylesRedrawIt() {
        for (type in listOf(ToolType.SHAPE_RECTANGLE, ToolType.SHAPE_ROUND_RECTANGLE)) {
            val host = shapeHost(type)
            host.drag(60f, 80f, 240f, 220f)
            // Stroke: the edge in the chosen colour, the photo inside and outside.
            var image = host.plain()
            // The box's top edge lies on y 80. 200 green pixels means both rows 79 and 80 are
            // stroke across x 100..199.
            assertEquals(200, image.count(Color.GREEN, 100, 79, 200, 81))
            assertEquals(Color.BLUE, image.getPixel(150, 150))
            // (150, 150) is inside the box and (150, 260) below it; a stroke leaves both to the
            // photo.
            assertEquals(Color.BLUE, image.getPixel(150, 260))

            // The settings mark: the top-left (60, 80) less 36.
            host.tap(60f, 44f)
            host.pickStyle(if (type == ToolType.SHAPE_RECTANGLE) ToolType.SHAPE_RECTANGLE_DOTTED else ToolType.SHAPE_ROUND_RECTANGLE_DOTTED)
            assertNull(host.latestWindow())
            // Row 80 alone, x 100..199, then holds 40 to 80 green pixels.
            image = host.plain()
            // Dotted: dashes with gaps along the edge.
            assertTrue(image.count(Color.GREEN, 100, 80, 200, 81) in 40..80)

            host.tap(60f, 44f)
            host.pickStyle(if (type == ToolType.SHAPE_RECTANGLE) ToolType.SHAPE_RECTANGLE_FILL else ToolType.SHAPE_ROUND_RECTANGLE_FILL)
            image = host.plain()
            // (61, 81), 1 px inside the corner, shows the fill for the plain rectangle and the
            // photo for the round one.
            assertEquals(Color.GREEN, image.getPixel(150, 150))
            // Only the round rectangle leaves its corner to the photo.
            assertEquals(type == ToolType.SHAPE_ROUND_RECTANGLE, image.getPixel(61, 81) == Color.BLUE)
        }
    }

    @Test
    fun bodyDragMovesCornerDragResizesDeleteMarkRemoves() {
        val host = shapeHost(ToolType.SHAPE_RECTANGLE)
        host.drag(60f, 80f, 160f, 180f)
        host.tap(60f, 44f)
        host.pickStyle(ToolType.SHAPE_RECTANGLE_FILL)

        // The grab point stays under the finger: [60, 160] x [80, 180] moves by (50, 20).
        host.drag(110f, 130f, 160f, 150f)
        var image = host.plain()
        // The press at (110, 130) was in the body, so the shape moved to [110, 210] x [100, 200].
        // (80, 90) lay in its old place.
        assertEquals(Color.BLUE, image.getPixel(80, 90))
        assertEquals(100 * 100, image.count(Color.GREEN, 110, 100, 210, 200))

        // The bottom-right corner follows the finger; the top-left stays.
        host.drag(210f, 200f, 260f, 270f)
        image = host.plain()
        // The press at (210, 200) took the moved shape's bottom-right corner, giving [110, 260] x
        // [100, 270]: 150 by 170, all filled.
        assertEquals(150 * 170, image.count(Color.GREEN, 110, 100, 260, 270))

        // Unselected, the shape shows no delete mark, and a tap there removes nothing; a tap on the
        // body selects it again.
        host.tap(260f, 64f)
        // (260, 64) is the top-right (260, 100) less 36. The image from the plain() call above
        // must come back unchanged.
        assertTrue(image.sameAs(host.plain()))
        host.tap(185f, 185f)
        // After the tap on the body at (185, 185), the shape is selected and this tap deletes it.
        host.tap(260f, 64f)
        assertEquals(300 * 300, host.plain().count(Color.BLUE))
    }

    @Test
    fun dragShorterThanMinimumLeavesNothing() {
        val host = shapeHost(ToolType.SHAPE_RECTANGLE)
        host.drag(100f, 100f, 110f, 112f)
        // A 10 by 12 px drag, about 15.6 px long. render() would also show any leftover mark.
        assertEquals(300 * 300, host.render().count(Color.BLUE))
        // No short shape is left to catch the next press by its corner: a new shape starts there.
        host.drag(120f, 125f, 200f, 200f)
        val image = host.plain()
        // The new shape's top edge at y 125 is green; (160, 100), beside the short drag, is not.
        assertEquals(Color.GREEN, image.getPixel(160, 125))
        assertEquals(Color.BLUE, image.getPixel(160, 100))
    }

    @Test
    fun hidePixelateAndBlurChangeOnlyTheInside() {
        val photo = stripes()
        val host = shapeHost(ToolType.HIDE_RECTANGLE, photo)
        host.drag(60f, 80f, 240f, 220f)
        // The inside, 180 × 140 = 25,200 pixels, is half black and half white, so about 12,600
        // change.
        val pixelated = host.plain()
        // The 8 px blocks take one stripe's colour: half of the inside changes.
        assertTrue(changed(photo, pixelated, 60, 80, 240, 220) in 12000..13200)
        // Rows above and below, past a 4 px margin, stay the photo.
        assertEquals(0, changed(photo, pixelated, 0, 0, 300, 76) + changed(photo, pixelated, 0, 224, 300, 300))

        host.tap(60f, 44f)
        host.pickStyle(ToolType.HIDE_RECTANGLE_BLUR)
        val blurred = host.plain()
        // Blur changes every inside pixel.
        assertEquals(180 * 140, changed(photo, blurred, 60, 80, 240, 220))
        assertNotEquals(pixelated.getPixel(150, 150), blurred.getPixel(150, 150))
        assertEquals(0, changed(photo, blurred, 0, 0, 56, 300) + changed(photo, blurred, 244, 0, 300, 300))
    }
}
