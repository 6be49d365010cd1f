package com.quavaria.image.features.annoimage

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.analytics.AnalyticsEventRelay
import com.quavaria.image.core.createBitmapFromView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * An AnnotateView set up over a plain [photoColor] bitmap of [width] x [height] inside a started
 * activity, driven by touches as a finger sends them (DOWN, MOVE, UP through dispatchTouchEvent).
 * The display density is 1, so dp dimensions are pixels.
 */
class ToolTestHost(width: Int = 300, height: Int = 300, val photoColor: Int = Color.BLUE) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = AnnotateView(activity)
    val analytics = AnalyticsEventRelay()
    private var time = SystemClock.uptimeMillis()
    private var downTime = time

    init {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(photoColor)
        activity.setContentView(view)
        view.setup(activity.resources.displayMetrics, bitmap, analytics, "session", false, false, true)
        idle()
    }

    /** Adds a tool of this type, as a tap on its toolbar button does. */
    fun start(type: ToolType) = view.startTool(type)

    fun touch(action: Int, x: Float, y: Float, advanceMs: Long = 20) {
        time += advanceMs
        if (action == MotionEvent.ACTION_DOWN) downTime = time
        val event = MotionEvent.obtain(downTime, time, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** A press at the start, moves in [steps] to the end, and a lift there. */
    fun drag(x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 4) {
        touch(MotionEvent.ACTION_DOWN, x0, y0, 1000)
        for (i in 1..steps) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps)
        }
        touch(MotionEvent.ACTION_UP, x1, y1)
        idle()
    }

    fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y, 1000)
        touch(MotionEvent.ACTION_UP, x, y, 50)
        idle()
    }

    fun doubleTap(x: Float, y: Float) {
        tap(x, y)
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

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** How many pixels in the rectangle have this colour. */
fun Bitmap.count(color: Int, left: Int = 0, top: Int = 0, right: Int = width, bottom: Int = height): Int {
    var n = 0
    for (y in top until bottom) for (x in left until right) if (getPixel(x, y) == color) n++
    return n
}
