/*
 * Shared helpers that open the annotation editor on a photo file in the app's cache, then drive
 * and inspect it. EditorHost writes the file, starts the activity through setup(), idles the main
 * looper and looks up the photo view and toolbar. tap and drag send input and then idle again, so
 * later assertions see settled state. The top-level extensions read the view's private tool list
 * by reflection, gather the texts of a view tree and rasterise drawables for pixel comparison.
 */
package com.quavaria.image.features.annoimage

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.quavaria.image.R
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The editor started as MainActivity starts it, on a PNG file of [photo]: by default a [width] x
 * [height] photo of one colour. Given an [exifOrientation], the file is a JPEG that holds it.
 * Billing answers unpaid unless the test set the billing stand-in's hooks before.
 */
class EditorHost(width: Int = 200, height: Int = 150, photo: Bitmap? = null, exifOrientation: Int? = null) {
    /**
     * Set once in init, after setup() and an idle, so the views are laid out before the tests read
     * them.
     */
    val activity: AnnotateImageActivity
    val photoView: AnnotateView
    val toolbar: RecyclerView

    init {
        val app = RuntimeEnvironment.getApplication()
        // An EXIF orientation is written into a JPEG; without one, the photo is stored as PNG.
        val file = File(app.cacheDir, if (exifOrientation == null) "photo.png" else "photo.jpg")
        val bitmap = photo ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use {
            // Quality 100 keeps the JPEG's colours as close as that format allows; PNG is lossless
            // either way.
            bitmap.compress(if (exifOrientation == null) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, it)
        }
        exifOrientation?.let {
            // saveAttributes rewrites the file in place, so it must run after the pixels are
            // written.
            ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, it.toString()); saveAttributes() }
        }
        val intent = Intent(app, AnnotateImageActivity::class.java)
                .putExtra("BitmapFileUri", Uri.fromFile(file).toString())
        activity = Robolectric.buildActivity(AnnotateImageActivity::class.java, intent).setup().get()
        // Runs the work posted during setup before the views are looked up.
        idle()
        photoView = activity.findViewById(R.id.annotate_view)
        toolbar = activity.findViewById(R.id.annotation_toolbar_recycler_view)
    }

    /**
     * The child index is the group's position among the ToolType values with no parent, in
     * declaration order.
     */
    fun button(group: ToolType): ImageButton =
            toolbar.getChildAt(ToolType.values().filter { it.parent == null }.indexOf(group))
                    .findViewById(R.id.tool_button)

    /** A tap on the group's toolbar button. */
    fun tap(group: ToolType) {
        button(group).performClick()
        idle()
    }

    /** A finger pressed at the start, moved to the end and lifted there, on the photo. */
    fun drag(x0: Float, y0: Float, x1: Float, y1: Float) {
        val start = SystemClock.uptimeMillis()
        // There are four events: DOWN at x0, a MOVE at the midpoint, a MOVE at x1, and UP at x1.
        // For example, drag(20, 20, 140, 60) uses x 20, 80, 140, 140.
        listOf(MotionEvent.ACTION_DOWN to x0, MotionEvent.ACTION_MOVE to (x0 + x1) / 2, MotionEvent.ACTION_MOVE to x1,
                MotionEvent.ACTION_UP to x1).forEachIndexed { i, (action, x) ->
            val event = MotionEvent.obtain(start, start + 20L * i, action, x, y0 + (y1 - y0) * (x - x0) / (x1 - x0), 0)
            photoView.dispatchTouchEvent(event)
            // Each event goes back to the pool once it has been dispatched.
            event.recycle()
        }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** The tools the view holds with their types, bottom to top. */
@Suppress("UNCHECKED_CAST")
fun AnnotateView.tools(): List<Pair<AnnotateTool, ToolType>> {
    // Reads the private field named "tools" by reflection, so renaming that field breaks every
    // helper built on this one.
    val field = AnnotateView::class.java.getDeclaredField("tools")
    field.isAccessible = true
    return field.get(this) as List<Pair<AnnotateTool, ToolType>>
}

fun AnnotateView.toolTypes(): List<ToolType> = tools().map { it.second }

/** The texts of every TextView under this view. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The drawable's pixels at 24 x 24, to compare icons. */
fun Drawable.pixels(): List<Int> {
    // A fixed 24 x 24 canvas lets icons of different intrinsic sizes be compared pixel for pixel.
    val bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888)
    setBounds(0, 0, 24, 24)
    draw(Canvas(bitmap))
    // With a stride of 24, the list holds the pixels row by row, from top left to bottom right.
    return IntArray(24 * 24).also { bitmap.getPixels(it, 0, 24, 0, 0, 24, 24) }.toList()
}
