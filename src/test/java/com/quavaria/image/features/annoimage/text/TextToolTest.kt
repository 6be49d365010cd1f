/*
 * Checks the text tool. A drag makes a box holding a prompt, and a double tap opens a dialog whose
 * text replaces the prompt, scaled to the box. The box can also be resized by its corner, moved by
 * its body, restyled through its settings mark and removed by its delete mark. Checks count pixels
 * of the tool's red, and of white, in the rendered view over the host's blue photo.
 */
package com.quavaria.image.features.annoimage.text

import android.content.DialogInterface
import android.graphics.Color
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import com.quavaria.image.R
import com.quavaria.image.features.annoimage.ToolTestHost
import com.quavaria.image.features.annoimage.ToolType
import com.quavaria.image.features.annoimage.count
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TextToolTest {

    /**
     * The colour the text tool draws in here, since the tests never set one.
     */
    private val red = Color.parseColor("#FFF44336")

    /**
     * Searches the view tree depth-first for the first EditText, returning null when there is
     * none.
     */
    private fun View.editText(): EditText? = this as? EditText
            ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).editText() } }

    /** Bounds [left, top, right, bottom] of the white pixels, or null if there are none. */
    private fun whiteBounds(host: ToolTestHost): IntArray? {
        val image = host.render()
        var b: IntArray? = null
        for (y in 0 until image.height) for (x in 0 until image.width) if (image.getPixel(x, y) == Color.WHITE) {
            // The first white pixel starts the bounds and each later one widens them; all four
            // edges are inclusive.
            b = b?.apply { this[0] = minOf(this[0], x); this[1] = minOf(this[1], y); this[2] = maxOf(this[2], x); this[3] = maxOf(this[3], y) }
                    ?: intArrayOf(x, y, x, y)
        }
        return b
    }

    @Test
    fun dragMakesPromptBoxAndDoubleTapTextIsFittedToIt() {
        val host = ToolTestHost()
        host.start(ToolType.TEXT)
        // The box [50, 250] x [100, 160].
        host.drag(50f, 100f, 250f, 160f)

        // Fill style: a box in the chosen colour, the prompt in white inside it, the photo around it.
        val image = host.render()
        // Stays 10 px inside the box on every side, so the edges don't matter.
        assertTrue(image.count(red, 60, 110, 240, 150) > 2000)
        assertTrue(image.count(Color.WHITE, 60, 110, 240, 150) > 50)
        assertEquals(Color.BLUE, image.getPixel(150, 250))

        host.doubleTap(150f, 130f)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val editText = dialog.window!!.decorView.editText()!!
        // The dialog opens empty; the prompt is not its text.
        assertEquals("", editText.text.toString())
        editText.setText("I")
        // Confirms the text; idle then lets the box redraw.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.idle()

        // Without the selection marks, all white is the typed letter: narrow, inside the box, and
        // grown to a good part of its height.
        host.view.finishCurrentTool()
        val (left, top, right, bottom) = whiteBounds(host)!!.toList()
        assertTrue("$left $top $right $bottom", left >= 50 && right <= 250 && top >= 100 && bottom <= 160)
        // Taller than 25 px of the 60 px box and narrower than 40: one letter scaled up.
        assertTrue("$left $top $right $bottom", bottom - top > 25 && right - left < 40)
    }

    @Test
    fun cornerResizesBodyMovesSettingsRestylesDeleteRemoves() {
        val host = ToolTestHost()
        host.start(ToolType.TEXT)
        host.drag(50f, 100f, 250f, 160f)

        // The bottom-right corner (250, 160) goes to (280, 200).
        host.drag(250f, 160f, 280f, 200f)
        // The strip gained right of x 250 and below y 160 is now filled.
        assertTrue(host.render().count(red, 255, 165, 275, 195) > 300)

        // The box [50, 280] x [100, 200] moves by (-30, 60).
        host.drag(150f, 150f, 120f, 210f)
        // The box is now [20, 250] x [160, 260].
        val image = host.render()
        // The old place holds no red.
        assertEquals(0, image.count(red, 60, 100, 240, 150))
        assertTrue(image.count(red, 30, 170, 240, 250) > 5000)

        // The settings mark sits above the top left corner (20, 160) and offers fill and stroke.
        host.tap(20f, 124f)
        val list = host.latestWindow()!!.findViewById<ListView>(R.id.popup_list_view)
        assertEquals(2, list.adapter.count)
        // Counted on the image from before the restyle.
        val fillArea = image.count(red, 30, 170, 240, 250)
        // Row 1 is the stroke style.
        list.adapter.getView(1, null, list).findViewById<View>(R.id.tool_icon).performClick()
        host.idle()
        // Picking a style closes the popup.
        assertNull(host.latestWindow())
        // Stroke style: no filled box, only the text in the chosen colour.
        val stroked = host.render().count(red, 30, 170, 240, 250)
        assertTrue("$stroked of $fillArea", stroked in 1 until fillArea / 2)

        // The delete mark sits above the top right corner (250, 160). Once the tool is finished the
        // box shows no mark, and a tap there removes nothing, until a tap on the box selects it.
        host.view.finishCurrentTool()
        // 124 = 160 − 36. With nothing selected, the red count must stay as it was.
        host.tap(250f, 124f)
        assertEquals(stroked, host.render().count(red, 30, 170, 240, 250))
        // A tap inside [20, 250] x [160, 260] selects the box.
        host.tap(150f, 200f)
        host.tap(250f, 124f)
        // The box is deleted, so the whole view is the blue photo.
        assertEquals(300 * 300, host.render().count(Color.BLUE))
    }

    @Test
    fun dragShorterThanMinimumLeavesNothing() {
        val host = ToolTestHost()
        host.start(ToolType.TEXT)
        // A 10 by 12 px drag, about 15.6 px long.
        host.drag(100f, 100f, 110f, 112f)
        assertEquals(300 * 300, host.render().count(Color.BLUE))
        // Nothing is left there to catch the next drag: it makes a new box.
        host.drag(105f, 106f, 200f, 200f)
        // The new box [105, 200] x [106, 200] is filled with red inside.
        assertTrue(host.render().count(red, 115, 115, 190, 190) > 2000)
    }
}
