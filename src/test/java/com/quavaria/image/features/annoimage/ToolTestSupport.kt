/*
 * Opens the editor with premium tools unlocked on a 400 x 700 screen at density 1, drives its
 * photo view with timed touch sequences and renders what it shows. The screen qualifiers and test
 * purchases are set before EditorHost is built, and billing is reset right afterwards. A running
 * clock makes each event later than the previous one, and every MOVE and UP carries the time of
 * the latest DOWN. Bitmap.count tallies pixels of one colour for the assertions.
 */
package com.quavaria.image.features.annoimage

import android.graphics.Bitmap
import android.graphics.Color
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.quavaria.image.R
import com.quavaria.image.core.createBitmapFromView
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The editor as MainActivity opens it, with premium bought through the billing stand-in, on a PNG
 * file of [photo]: by default a [width] x [height] photo of [photoColor]. Its own annotate_view is
 * driven by touches as a finger sends them (DOWN, MOVE, UP through dispatchTouchEvent). The screen
 * is 400 x 700 at density 1, so the photo shows at its size and dp dimensions are pixels.
 */
class ToolTestHost(width: Int = 300, height: Int = 300, val photoColor: Int = Color.BLUE,
                   photo: Bitmap? = null) {
    private val editor: EditorHost
    val activity: AnnotateImageActivity
    val view: AnnotateView
    /**
     * Starts at the current uptime and only moves forward, by each touch's advance.
     */
    private var time = SystemClock.uptimeMillis()
    /**
     * Holds the time of the latest DOWN; every later event uses it as its down time until the next
     * DOWN.
     */
    private var downTime = time

    init {
        // Must be set before the activity is built, so layout uses this screen size.
        RuntimeEnvironment.setQualifiers("w400dp-h700dp")
        // The purchase exists only while the editor starts. finally resets billing even if
        // construction throws, so the rest of the test sees nothing paid.
        BillingClient.setTestPurchases(listOf(Purchase("premium_tools")))
        try {
            editor = EditorHost(photo = photo ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                    .apply { eraseColor(photoColor) })
        } finally {
            BillingClient.resetForTest()
        }
        activity = editor.activity
        view = editor.photoView
    }

    /** Picks the tool as a user does: its group's toolbar button, then its row in the group's popup. */
    fun start(type: ToolType) {
        // A top-level type has no parent and is its own group.
        editor.tap(type.parent ?: type)
        val popup = activity.toolPopup!!
        val list = popup.listView!!
        // This is the row whose item is a pair with this type first, or null when the popup does
        // not list the type.
        val row = (0 until list.adapter.count).firstOrNull { (list.adapter.getItem(it) as Pair<*, *>).first == type }
        // If tapping the group already started this type, or there is no row for it, the popup is
        // closed instead of used.
        if (view.toolTypes().last() == type || row == null) {
            popup.dismiss()
        } else {
            list.getChildAt(row).findViewById<View>(R.id.tool_icon).performClick()
        }
        idle()
    }

    fun touch(action: Int, x: Float, y: Float, advanceMs: Long = 20) {
        // The clock advances before the event is built, so no two events share a time.
        time += advanceMs
        if (action == MotionEvent.ACTION_DOWN) downTime = time
        val event = MotionEvent.obtain(downTime, time, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** A press at the start, moves in [steps] to the end, and a lift there. */
    fun drag(x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 4) {
        // A 1000 ms gap before each press keeps it well apart in time from the previous gesture.
        touch(MotionEvent.ACTION_DOWN, x0, y0, 1000)
        for (i in 1..steps) {
            // Positions are spread evenly along the line. For example, drag(0, 0, 100, 40) moves
            // through (25, 10), (50, 20), (75, 30) and (100, 40).
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps)
        }
        touch(MotionEvent.ACTION_UP, x1, y1)
        idle()
    }

    fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y, 1000)
        // The lift comes 50 ms after the press, at the same point.
        touch(MotionEvent.ACTION_UP, x, y, 50)
        idle()
    }

    fun doubleTap(x: Float, y: Float) {
        tap(x, y)
        // The second press comes 100 ms after the first lift, inside the platform's double-tap
        // timeout.
        touch(MotionEvent.ACTION_DOWN, x, y, 100)
        touch(MotionEvent.ACTION_UP, x, y, 50)
        idle()
    }

    /** What the view shows now: the photo with each tool drawn over it. */
    fun render(): Bitmap = createBitmapFromView(view)

    /** The newest window the activity opened besides its own, e.g. a tool's style popup. */
    fun latestWindow(): View? =
            Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views.lastOrNull()
                    ?.takeIf { it != activity.window.decorView }

    fun idle() = editor.idle()
}

/** How many pixels in the rectangle have this colour. */
fun Bitmap.count(color: Int, left: Int = 0, top: Int = 0, right: Int = width, bottom: Int = height): Int {
    var n = 0
    // Scans row by row with right and bottom exclusive; for example, count(c, 0, 0, 10, 10) checks
    // 100 pixels.
    for (y in top until bottom) for (x in left until right) if (getPixel(x, y) == color) n++
    return n
}
