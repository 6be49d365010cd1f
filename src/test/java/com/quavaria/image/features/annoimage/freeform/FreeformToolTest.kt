/*
 * Exercises the freeform tools (pen, glow pen, highlighter and hide stroke) by feeding touch
 * events or drags to ToolTestHost and checking the rendered pixels. Strokes are drawn, restyled
 * through the settings mark and pickStyle, moved by their body and deleted by their delete mark.
 * Most checks call plain() first, which finishes the tool so marks stay out of the image. The
 * highlighter case installs canned text lines in TextRecognizer and an immediate computation
 * scheduler, and reset clears both after each test.
 */
package com.quavaria.image.features.annoimage.freeform

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import com.google.android.gms.vision.text.TextRecognizer
import com.quavaria.image.features.annoimage.ToolTestHost
import com.quavaria.image.features.annoimage.ToolType
import com.quavaria.image.features.annoimage.count
import com.quavaria.image.features.annoimage.rectangle.changed
import com.quavaria.image.features.annoimage.rectangle.pickStyle
import com.quavaria.image.features.annoimage.rectangle.plain
import com.quavaria.image.features.annoimage.rectangle.shapeHost
import com.quavaria.image.features.annoimage.rectangle.stripes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rx.plugins.RxJavaHooks
import rx.schedulers.Schedulers

/**
 * Freeform tools over a blue 300 x 300 photo, drawing in green. A stroke's settings mark sits
 * 36 px above the top-left corner of its bounds grown by half the brush, the delete mark above
 * the top-right.
 */
@RunWith(RobolectricTestRunner::class)
class FreeformToolTest {

    @After
    fun reset() {
        // Removes the immediate-scheduler hook set by shapeHost or by the highlighter case.
        RxJavaHooks.reset()
        // With no arguments, this clears the canned lines, so later tests see no text.
        TextRecognizer.setLinesForTest()
    }

    @Test
    fun penStrokeFollowsTheFingerInTheChosenColour() {
        val host = shapeHost(ToolType.DRAW_PEN)
        // An L-shaped stroke: right along y 100, then down along x 150.
        host.touch(MotionEvent.ACTION_DOWN, 50f, 100f, 1000)
        host.touch(MotionEvent.ACTION_MOVE, 150f, 100f)
        host.touch(MotionEvent.ACTION_MOVE, 150f, 200f)
        host.touch(MotionEvent.ACTION_UP, 150f, 200f)
        val image = host.plain()
        assertEquals(Color.GREEN, image.getPixel(70, 100))
        assertEquals(Color.GREEN, image.getPixel(150, 180))
        // (100, 150) lies in the crook of the L, off both legs. (70, 110) is 10 px below the first
        // leg, beyond the pen's width.
        assertEquals(Color.BLUE, image.getPixel(100, 150))
        assertEquals(Color.BLUE, image.getPixel(70, 110))
    }

    @Test
    fun styleMarkRestylesPenStrokeToGlow() {
        val host = shapeHost(ToolType.DRAW_PEN)
        host.drag(50f, 100f, 250f, 100f)
        assertEquals(Color.GREEN, host.plain().getPixel(150, 100))
        // (47, 61) is 3 px left of and 39 px above the stroke's start (50, 100): half the brush,
        // then the 36 px offset.
        host.tap(47f, 61f)
        host.pickStyle(ToolType.DRAW_PEN_GLOW)
        // A white core with a green glow around it.
        val image = host.plain()
        assertEquals(Color.WHITE, image.getPixel(150, 100))
        val halo = image.getPixel(150, 105)
        // Five px off the core, the glow lets some of the blue through: green shows, and blue is
        // below full.
        assertTrue(Color.green(halo) > 40 && Color.blue(halo) < 255)
    }

    @Test
    fun strokeMovesByItsBodyAndDeleteMarkRemovesIt() {
        val host = shapeHost(ToolType.DRAW_PEN)
        host.drag(50f, 100f, 250f, 100f)
        // Grabbing the body at (150, 100) moves the whole stroke down 60.
        host.drag(150f, 100f, 150f, 160f)
        val image = host.plain()
        assertEquals(Color.GREEN, image.getPixel(150, 160))
        // Where the stroke used to be, the photo shows again.
        assertEquals(Color.BLUE, image.getPixel(150, 100))
        // The moved stroke's bounds start at y 157: its delete mark is at (253, 121). Unselected,
        // the stroke shows no mark, and a tap there removes nothing; a tap on it selects it again.
        host.tap(253f, 121f)
        assertTrue(image.sameAs(host.plain()))
        // Selects the stroke so its delete mark responds.
        host.tap(150f, 160f)
        host.tap(253f, 121f)
        assertEquals(300 * 300, host.plain().count(Color.BLUE))
    }

    @Test
    fun dragShorterThanMinimumLeavesNothing() {
        val host = shapeHost(ToolType.DRAW_PEN)
        // A 10 by 12 px drag, about 15.6 px long. render() would also show any leftover mark.
        host.drag(100f, 100f, 110f, 112f)
        assertEquals(300 * 300, host.render().count(Color.BLUE))
    }

    @Test
    fun highlighterSnapsToTheTextLinesUnderIt() {
        // The first line straddles the stroke at y 100; the second sits well below it.
        TextRecognizer.setLinesForTest(Rect(100, 88, 200, 112), Rect(100, 200, 200, 224))
        // Auto-highlight is on for premium users, as the host's are.
        val host = ToolTestHost().apply {
            // shapeHost is not used here, so the immediate scheduler is installed by hand to
            // finish computation work before the checks.
            RxJavaHooks.setOnComputationScheduler { Schedulers.immediate() }
            start(ToolType.DRAW_HIGHLIGHT)
            view.setCurrentColor(Color.GREEN)
        }
        host.drag(90f, 100f, 210f, 100f)
        val image = host.plain()
        // The stroke gives way to the first line's box grown by 4 px, translucent green over blue.
        val box = image.getPixel(150, 86)
        // The box's top is 88 − 4 = 84, so (150, 86) is inside it.
        assertTrue(Color.green(box) > 100 && Color.blue(box) in 60..200)
        // x 215 is past the box's right edge at 204, though the finger went to 210: the box
        // replaces the stroke rather than adding to it.
        assertEquals(Color.BLUE, image.getPixel(215, 100))
        // The second line lies outside the stroke.
        assertEquals(Color.BLUE, image.getPixel(150, 212))
    }

    @Test
    fun hidePixelateAndBlurChangeOnlyTheStroke() {
        val photo = stripes()
        val host = shapeHost(ToolType.HIDE_FREEFORM, photo)
        host.drag(50f, 150f, 250f, 150f)
        // The 20 px stroke covers x 50..250, y 140..160.
        fun outside(image: Bitmap) = changed(image, photo, 0, 0, 300, 136) +
                changed(image, photo, 0, 164, 300, 300) + changed(image, photo, 0, 136, 46, 164) +
                changed(image, photo, 254, 136, 300, 164)
        val pixelated = host.plain()
        // Every block takes the colour of its centre: the stripes inside turn all black.
        assertEquals(196 * 16 / 2, changed(pixelated, photo, 52, 142, 248, 158))
        // outside covers everything except the stroke band grown by 4 px on each side, so the soft
        // edges count on neither side.
        assertEquals(0, outside(pixelated))

        // The settings mark: the path's top-left (50, 150), grown by half the 20 px brush to (40,
        // 140), then 36 px up.
        host.tap(40f, 104f)
        host.pickStyle(ToolType.HIDE_FREEFORM_BLUR)
        val blurred = host.plain()
        // Blur mixes the columns, so every pixel in the inner box changes.
        assertEquals(196 * 16, changed(blurred, photo, 52, 142, 248, 158))
        assertEquals(0, outside(blurred))
    }
}
