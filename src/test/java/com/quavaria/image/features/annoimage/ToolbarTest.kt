/*
 * Exercises the editor's toolbar: group buttons and their highlight, each group's style popup,
 * drawings kept across group switches, cleared tools, locked groups for unpaid users, and the
 * premium crop round trip through CropImageActivity. Each test opens the editor with EditorHost or
 * ToolTestHost, taps group buttons and drags on the photo. It then reads the view's tool list and
 * rendered pixels. Purchases are set per test and reset afterwards, so no premium state carries
 * over.
 */
package com.quavaria.image.features.annoimage

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.media.ExifInterface
import android.support.v4.content.ContextCompat
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.quavaria.image.R
import com.quavaria.image.core.createBitmapFromView
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Wide enough for the toolbar's seven 56dp buttons to be laid out at once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h700dp")
class ToolbarTest {

    /**
     * Clears purchases after each test, so premium does not carry into the next one.
     */
    @After
    fun unpaid() = BillingClient.resetForTest()

    @Test
    fun shapeStartsArrowAndItsPopupSwitchesToRectangle() {
        val editor = EditorHost()
        // One button is laid out for each of the seven groups.
        assertEquals(7, editor.toolbar.childCount)
        // Every top-level group except UNKNOWN must show an icon; the failure message names the
        // group.
        ToolType.values().filter { it.parent == null && it != ToolType.UNKNOWN }
                .forEach { assertNotNull(it.name, editor.button(it).drawable) }

        editor.tap(ToolType.SHAPE)
        // Tapping SHAPE starts the arrow as the group's first tool.
        assertEquals(listOf(ToolType.SHAPE_ARROW), editor.photoView.toolTypes())
        // Reads the colour of the background behind a group's button.
        fun highlight(group: ToolType) = ((editor.button(group).parent as View).background as ColorDrawable).color
        // The tapped group takes the accent colour, the second of the pair, while the others stay
        // transparent.
        assertEquals(Color.TRANSPARENT to editor.activity.toolbarAdapter!!.primaryAndAccentColorPair.second,
                highlight(ToolType.TEXT) to highlight(ToolType.SHAPE))
        val popup = editor.activity.toolPopup!!
        assertTrue(popup.isShowing)
        val list = popup.listView!!
        assertEquals(4, list.adapter.count)
        // The popup is as wide as the tapped button: a row shows its icon and check mark side by side.
        val row = list.getChildAt(3)
        val (icon, check) = listOf(R.id.tool_icon, R.id.check_mark).map { row.findViewById<View>(it) }
        // The icon and check mark are each at least 24 px wide, sit side by side in that order and
        // stay inside the row.
        assertTrue(icon.width >= 24 && check.width >= 24 && icon.right <= check.left && check.right <= row.width)
        // Rows: rectangle, round rectangle, circle, arrow; only the current arrow is checked.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById<View>(R.id.check_mark).visibility)
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById<View>(R.id.check_mark).visibility)

        // Clicking a row's icon picks that style and closes the popup.
        list.getChildAt(0).findViewById<View>(R.id.tool_icon).performClick()
        editor.idle()
        assertFalse(popup.isShowing)
        assertEquals(ToolType.SHAPE_RECTANGLE, editor.photoView.toolTypes().last())
        val rectangleIcon = ContextCompat.getDrawable(editor.activity, R.drawable.ic_rectangle_shape_tool_stroke_style_24dp)!!
        // The group button switches to the picked style's icon; pixels are compared because the
        // drawable instances differ.
        assertEquals(rectangleIcon.pixels(), editor.button(ToolType.SHAPE).drawable.pixels())

        val before = createBitmapFromView(editor.photoView)
        editor.drag(40f, 40f, 160f, 120f)
        // A drag with the rectangle style must change the rendered picture.
        assertFalse(before.sameAs(createBitmapFromView(editor.photoView)))
    }

    @Test
    fun groupTapsKeepEveryDrawnShapeAndDropAnEmptyTool() {
        val editor = EditorHost(360, 300)
        // Tapping a group must leave the rendered picture unchanged.
        fun tapKeepsTheDrawing(group: ToolType) {
            val before = createBitmapFromView(editor.photoView)
            editor.tap(group)
            assertTrue(group.name, before.sameAs(createBitmapFromView(editor.photoView)))
        }
        editor.tap(ToolType.DRAW)
        editor.tap(ToolType.SHAPE)
        editor.tap(ToolType.TEXT)
        // Three taps with nothing drawn leave only the last tool, so each empty tool is dropped
        // when another group starts.
        assertEquals(listOf(ToolType.TEXT), editor.photoView.toolTypes())
        editor.drag(20f, 60f, 150f, 110f)
        tapKeepsTheDrawing(ToolType.DRAW)
        editor.drag(20f, 200f, 340f, 200f)
        // A press on the text box makes the pen's stroke no longer editable; the stroke stays all the same.
        editor.drag(80f, 85f, 81f, 85f)
        tapKeepsTheDrawing(ToolType.SHAPE)
        // Row 0 of the shape popup is the rectangle.
        editor.activity.toolPopup!!.listView!!.getChildAt(0).findViewById<View>(R.id.tool_icon).performClick()
        editor.idle()
        editor.drag(200f, 60f, 330f, 150f)
        tapKeepsTheDrawing(ToolType.TEXT)
        // The trailing TEXT is the empty current tool. The first text box, the pen stroke and the
        // rectangle are kept in drawing order.
        assertEquals(listOf(ToolType.TEXT, ToolType.DRAW_PEN, ToolType.SHAPE_RECTANGLE, ToolType.TEXT),
                editor.photoView.toolTypes())
    }

    @Test
    fun aToolClearedWithAShapeSelectedTakesAColourAndHoldsNothing() {
        for (type in listOf(ToolType.TEXT, ToolType.SHAPE_ARROW, ToolType.SHAPE_RECTANGLE, ToolType.SHAPE_CIRCLE,
                ToolType.SHOWCASE_RECTANGLE, ToolType.SHOWCASE_CIRCLE, ToolType.MAGNIFY_RECTANGLE, ToolType.MAGNIFY_CIRCLE)) {
            // The host's start picks this exact style through the popup.
            val host = ToolTestHost().apply { start(type) }
            host.drag(60f, 60f, 200f, 200f)
            val tool = host.view.tools().last().first
            // After clear, setting a colour must not make the tool active again; an active tool
            // would hold a shape.
            tool.clear()
            host.view.setCurrentColor(Color.GREEN)
            assertFalse(type.name, tool.isActive())
        }
    }

    @Test
    fun lockedGroupsOpenTheUpgradeDialogAndStartNothing() {
        // A purchase of any other SKU leaves the premium groups locked.
        BillingClient.setTestPurchases(listOf(Purchase("another_sku")))
        val editor = EditorHost()
        // A locked group's icon carries a colour filter; a free group's icon has none.
        assertNotNull(editor.button(ToolType.MAGNIFY).drawable.colorFilter)
        assertNull(editor.button(ToolType.SHAPE).drawable.colorFilter)

        // Each locked group opens a dialog instead of adding a tool or showing its popup.
        for (group in listOf(ToolType.SHOWCASE, ToolType.MAGNIFY, ToolType.HIDE, ToolType.CROP)) {
            editor.tap(group)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(group.name, dialog.isShowing)
            dialog.dismiss()
            assertEquals(emptyList<ToolType>(), editor.photoView.toolTypes())
            assertFalse(editor.activity.toolPopup!!.isShowing)
        }
        // No activity is started, so crop never reaches the cropper.
        assertNull(shadowOf(editor.activity).nextStartedActivity)
    }

    @Test
    fun premiumCropLoadsTheUprightCroppedImageAndKeepsTheOldOneOnErrorOrCancel() {
        BillingClient.setTestPurchases(listOf(Purchase("premium_tools")))
        // Stored 150 x 200 and dark on its left half, with EXIF "rotate 90": shown 200 x 150, dark on top.
        val stored = Bitmap.createBitmap(150, 200, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            Canvas(this).drawRect(0f, 0f, 75f, 200f, Paint())
        }
        // Each call opens a new editor on the same stored bitmap and EXIF rotation.
        fun open() = EditorHost(photo = stored, exifOrientation = ExifInterface.ORIENTATION_ROTATE_90)
        // Taps crop and checks request code 203 and the cropper class. It then creates
        // CropImageActivity with the given rectangle, passes its result back to the editor and
        // returns the result code.
        fun EditorHost.crop(rect: Rect?): Int {
            tap(ToolType.CROP)
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(203, started.requestCode)
            assertEquals(CropImageActivity::class.java.name, started.intent.component!!.className)
            val cropper = Robolectric.buildActivity(CropImageActivity::class.java,
                    started.intent.putExtra(CropImage.CROP_IMAGE_EXTRA_RECT, rect)).create().get()
            shadowOf(activity).receiveResult(started.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)
            idle()
            return shadowOf(cropper).resultCode
        }
        val editor = open()
        // A magnify tool is started before cropping.
        editor.tap(ToolType.MAGNIFY)
        assertEquals(listOf(ToolType.MAGNIFY_CIRCLE), editor.photoView.toolTypes())

        // This rectangle reaches x 260 and y 160, past the 200 x 150 upright photo. The result is
        // 204 rather than RESULT_OK, and the view keeps its size.
        assertEquals(204, editor.crop(Rect(150, 100, 260, 160)))
        assertEquals(200 to 150, editor.photoView.width to editor.photoView.height)
        editor.tap(ToolType.CROP)
        val started = shadowOf(editor.activity).nextStartedActivityForResult
        // A cancelled crop also leaves the photo as it was.
        shadowOf(editor.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        editor.idle()
        assertEquals(200 to 150, editor.photoView.width to editor.photoView.height)

        // With no rectangle the crop returns RESULT_OK and the size stays 200 x 150.
        assertEquals(Activity.RESULT_OK, editor.crop(null))
        assertEquals(200 to 150, editor.photoView.width to editor.photoView.height)
        val shown = editor.photoView.getBitmap()
        // The dark stored left half now shows on top: (100, 30) is dark and (100, 120) is white,
        // so the result follows the EXIF rotation.
        assertTrue(Color.red(shown.getPixel(100, 30)) < 50 && Color.red(shown.getPixel(100, 120)) > 200)
        // A rectangle of the upright photo, wider than the stored one.
        val second = open()
        // 10..190 by 20..80 gives 180 x 60. That width only fits the upright 200-wide photo, so
        // the rectangle is read in upright coordinates.
        assertEquals(Activity.RESULT_OK, second.crop(Rect(10, 20, 190, 80)))
        assertEquals(180 to 60, second.photoView.width to second.photoView.height)
    }
}
