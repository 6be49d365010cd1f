/*
 * Draws a bitmap and, over it, a stack of annotation tools, and routes each touch gesture to one
 * tool at a time. setup must run first: it supplies the bitmap, display metrics and analytics, and
 * builds the double-tap detector. startTool asks ToolFactory for a tool, which becomes current and
 * goes on top of the stack. On each down event the tools are hit-tested from the top, and the
 * first hit holds the gesture; move and up events then go to that tool until the up event releases
 * it. release clears every tool and recycles the bitmap.
 */
package com.quavaria.image.features.annoimage

import android.content.Context
import android.support.v4.view.GestureDetectorCompat
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import app.analytics.AnalyticsEventFactory
import app.analytics.AnalyticsEventRelay
import com.quavaria.image.R
import com.quavaria.image.features.annoimage.text.TextToolController
import rx.plugins.RxJavaHooks

class AnnotateView(
        context: Context,
        attrs: AttributeSet?
) : View(context, attrs) {

    private val TAG = "AnnotateView"

    private var currentTool: AnnotateTool? = null
    private var toolType: ToolType? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private var gestureDetector: GestureDetectorCompat? = null
    /**
     * Ordered bottom to top. onDraw paints in list order and ACTION_DOWN hit-tests from the end,
     * so the newest tool is drawn last and tested first.
     */
    private var tools = mutableListOf<Pair<AnnotateTool, ToolType>>()
    private var currentColor = Color.parseColor("#FFF44336")
    private var bitmap: Bitmap? = null

    private val viewBounds = Rect()
    /**
     * Starts at, and ACTION_UP resets this to, Int.MIN_VALUE, which the touch handler treats as no
     * tool holding the gesture.
     */
    private var activeIndex = Int.MIN_VALUE
    private var darkMutedColor: Int = resources.getColor(R.color.colorPrimary)

    private var analytics: AnalyticsEventRelay? = null
    private var sessionId: String = ""
    private var sendEvents = false
    private var premiumEnabled = false
    private var displayMetrics: DisplayMetrics? = null

    init {
        isFocusable = true
    }

    /**
     * Stores the visible display frame shifted by the view's position in its window.
     * getViewCoordinates reads the result, so it is current only after a layout pass.
     */
    private fun updateWindowOffset() {
        getWindowVisibleDisplayFrame(viewBounds)
        val locationInWindow = IntArray(2)
        getLocationInWindow(locationInWindow)
        viewBounds.offset(locationInWindow[0], locationInWindow[1])
    }

    fun clearTools() = tools.clear()

    fun finishCurrentTool() {
        currentTool?.finish()
        invalidate()
    }

    fun getBitmap(): Bitmap = Bitmap.createBitmap(bitmap)

    fun getDarkMutedColor(): Int = darkMutedColor

    fun getMCurrentColor(): Int = currentColor

    fun getMDisplayMetrics(): DisplayMetrics? = displayMetrics

    constructor(context: Context) : this(context, null)

    /**
     * Example: with a density of 2, 28dp is 56 px, so a top of 200 yields 144. The left edge is
     * returned unchanged.
     */
    fun getViewCoordinates() = Pair(
            viewBounds.left,
            viewBounds.top - TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 28f, displayMetrics).toInt()
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val currentBitmap = bitmap
        // After release recycles the bitmap, drawing stops here and the tools are not drawn
        // either.
        if (currentBitmap == null || currentBitmap.isRecycled) {
            return
        }
        canvas.drawBitmap(currentBitmap, 0f, 0f, paint)
        tools.forEach { (annotateTool, _) ->
            annotateTool.draw(canvas)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateWindowOffset()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Once a bitmap is set, its size replaces whatever the parent's measure specs allowed.
        bitmap?.apply {
            setMeasuredDimension(getWidth(), getHeight())
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only a TextToolController receives double-tap gestures.
        if (currentTool is TextToolController) {
            gestureDetector?.onTouchEvent(event)
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                var selected = false

                // Walks from the topmost tool down, and index maps the reversed position back; for
                // example, with 3 tools, i = 0 is index 2. onTouchStart runs on every tool, but
                // only the first hit claims the gesture while activeIndex is unset, and every
                // other tool is made non-editable.
                tools.reversed().forEachIndexed { i, (annotateTool, _) ->
                    val index = tools.lastIndex - i

                    // Check selection
                    if (annotateTool.onTouchStart(event, context) &&
                            activeIndex == Int.MIN_VALUE) {
                        activeIndex = index
                        currentTool = tools[index].first
                        currentTool?.setEditable(true)
                        selected = true
                    } else {
                        tools[index].first.setEditable(false)
                    }
                }

                // No tool was hit: continue with the last tool
                if (!selected && tools.isNotEmpty()) {
                    activeIndex = tools.lastIndex
                    currentTool = tools[activeIndex].first
                    currentTool?.setEditable(true)
                    currentTool?.onTouchMove(event)

                    if (!sendEvents) {
                        if (currentTool?.getToolType() == 1) {
                            analytics?.send(
                                    AnalyticsEventFactory.toolSelected(tools[activeIndex].second, sessionId,
                                            premiumEnabled))
                        }
                    }
                }
            }

            // Move and up events reach the current tool only while a gesture is held from a down
            // event.
            MotionEvent.ACTION_MOVE -> if (activeIndex > Int.MIN_VALUE) {
                currentTool?.onTouchUp(event)
            }

            MotionEvent.ACTION_UP -> {
                if (activeIndex > Int.MIN_VALUE) {
                    currentTool?.onTouchDown(event)
                }
                // Resetting here releases the gesture, so the next down event can pick a tool
                // again.
                activeIndex = Int.MIN_VALUE
            }
        }

        invalidate()
        // Returning true for every event keeps the rest of each gesture coming to this view.
        return true
    }

    fun setCurrentColor(color: Int) {
        currentColor = color
        currentTool?.setColor(currentColor)
        invalidate()
    }

    fun setDarkMutedColor(darkMutedColor: Int) {
        this.darkMutedColor = darkMutedColor
    }

    fun setMCurrentColor(currentColor: Int) {
        this.currentColor = currentColor
    }

    fun setMDisplayMetrics(displayMetrics: DisplayMetrics?) {
        this.displayMetrics = displayMetrics
    }

    fun setPremiumEnabled(premiumEnabled: Boolean) {
        this.premiumEnabled = premiumEnabled
    }

    /**
     * Must run before touch handling or startTool: it provides the metrics and bitmap, and it
     * builds the gesture detector that double taps depend on. Pass setLayoutOnCompletion as true
     * to remeasure against the new bitmap's size.
     */
    fun setup(
            metrics: DisplayMetrics,
            bitmap: Bitmap,
            analytics: AnalyticsEventRelay,
            sessionId: String,
            shouldSendToolAnalytics: Boolean,
            premiumEnabled: Boolean,
            setLayoutOnCompletion: Boolean = false
    ) {
        this.displayMetrics = metrics
        this.bitmap = bitmap
        this.analytics = analytics
        this.sessionId = sessionId
        this.sendEvents = shouldSendToolAnalytics
        this.gestureDetector = GestureDetectorCompat(context,
                AnnotateGestureListener(this))
        this.premiumEnabled = premiumEnabled
        if (setLayoutOnCompletion) {
            requestLayout()
        }
    }


    /**
     * Each tool is cleared before the list is emptied. The bitmap reference stays but is recycled,
     * which onDraw treats as nothing to draw, and double taps stop until setup runs again.
     */
    fun release() {
        tools.map { (annotateTool, _) -> annotateTool.clear() }
        clearTools()
        currentTool?.clear()

        bitmap?.recycle()

        currentTool = null
        gestureDetector = null
    }

    fun removeLastTool() {
        // Only the top tool can be removed, and not while it reports itself active. currentTool is
        // left unchanged.
        if (tools.isNotEmpty()
                && !tools[tools.lastIndex].first.isActive()) {
            tools.removeAt(tools.lastIndex)

        }
    }

    /**
     * Applies the view's current color to the tool through setCurrentColor, which also redraws.
     */
    private fun selectTool(tool: AnnotateTool, toolType: ToolType) {
        tool.setEditable(true)
        currentTool = tool
        this.toolType = toolType
        setCurrentColor(currentColor)
    }

    /**
     * The added tool becomes current and sits on top of the stack, so it is drawn over the others
     * and hit-tested first.
     */
    private fun addTool(tool: AnnotateTool, toolType: ToolType) {
        selectTool(tool, toolType)
        tools.add(Pair(tool, toolType))
    }

    /**
     * Without display metrics no tool is added, and the exception is passed to RxJavaHooks.onError
     * rather than thrown.
     */
    fun startTool(toolType: ToolType) {
        displayMetrics?.apply {
            val screenWidth = widthPixels
            val screenHeight = heightPixels
            val view = this@AnnotateView
            // The flag passed to the factory is true when either premium is enabled or tool
            // analytics were requested in setup.
            addTool(ToolFactory.createTool(toolType, view,
                    screenWidth, screenHeight, premiumEnabled || sendEvents,
                    analytics), toolType)
        } ?: RxJavaHooks.onError(Exception("Display metric was not initialized"))

    }

    /**
     * Double taps reach only a TextToolController. Any other current tool ignores them.
     */
    private fun forwardTextEvent(ev: MotionEvent?) {
        (currentTool as? TextToolController)?.selectAt(ev as MotionEvent)
    }

    /**
     * Holds the view explicitly because it is a nested class, not an inner one. Returning true
     * marks each double tap as consumed.
     */
    class AnnotateGestureListener(
            private var annotateView: AnnotateView
    ) : GestureDetector.SimpleOnGestureListener() {

        override fun onDoubleTap(ev: MotionEvent?): Boolean {
            annotateView.forwardTextEvent(ev)
            return true
        }
    }
}
