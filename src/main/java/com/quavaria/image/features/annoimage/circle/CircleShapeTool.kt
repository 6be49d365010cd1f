/*
 * Draws circles over an AnnotateView and lets the user move, resize, restyle, recolour and delete
 * them. One list of CircularShape holds every circle in drawing order. The touch handlers change
 * that list through a mode value and two indices, and draw() renders it, adding an outline, four
 * corner anchors and settings and delete markers around the active shape while editing is enabled.
 * onTouchStart hit-tests the existing shapes and picks the mode, onTouchMove starts a new shape
 * unless a shape gesture is running, onTouchUp applies the current point to the shape in play, and
 * onTouchDown returns to idle. Hiding styles fill the circle through a BitmapShader built from the
 * view's bitmap, pixelated or blurred, set up on the computation scheduler; clear() releases that
 * bitmap and every Rx subscription.
 */
package com.quavaria.image.features.annoimage.circle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v8.renderscript.Allocation
import android.support.v8.renderscript.Element
import android.support.v8.renderscript.RenderScript
import android.support.v8.renderscript.ScriptIntrinsicBlur
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.PopupWindow
import app.analytics.AnalyticsEventFactory
import app.analytics.AnalyticsEventRelay
import com.quavaria.image.R
import com.quavaria.image.core.distanceBetween
import com.quavaria.image.core.drawMarker
import com.quavaria.image.core.makeBoundingBox
import com.quavaria.image.core.selectIfEqual
import com.quavaria.image.core.usesSourceBitmap
import com.quavaria.image.features.annoimage.AnnotateTool
import com.quavaria.image.features.annoimage.AnnotateView
import com.quavaria.image.features.annoimage.SubToolAdapter
import com.quavaria.image.features.annoimage.ToolResources
import com.quavaria.image.features.annoimage.ToolType
import com.quavaria.image.features.annoimage.drawAnchorCircles
import com.quavaria.image.features.annoimage.fitCircleToRange
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import kotlin.math.ceil

/**
 * Annotation tool that draws circles (filled, stroked, dotted, blurred or pixelated) on an [AnnotateView]
 * and lets the user move, resize, restyle and delete them.
 */

class CircleShapeTool(internal val mView: AnnotateView, toolStyleType: ToolType,
                      private val listener: AnalyticsEventRelay?): AnnotateTool {
    private val toolName = "CircleShapeTool"
    /**
     * modeCreate is set when a touch lands on a shape's body and the shape is then dragged,
     * modeEdit when it lands on a corner anchor or the settings or delete marker, modeMove while a
     * new shape is being drawn, and modeIdle between gestures.
     */
    private val modeCreate = 1
    private val modeIdle = 2
    private val modeEdit = 3
    private var modeMove = 0
    private var mode = modeIdle
    /**
     * Colour given to new non-hiding shapes, and by setColor to the active shape as well.
     */
    private var color = Color.parseColor("#FFF44336") // Red
    private var toolStyle = ToolType.SHAPE_CIRCLE_FILL

    /**
     * pixelPaint only paints the blocks of the pixelated copy; pixelatePaint and blurPaint draw
     * with their own colour until pixelateSource or applyBlur gives them a shader.
     */
    private val pixelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val anchorStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outerOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val innerOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dottedPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pixelatePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val blurPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Later entries are drawn over earlier ones and are hit-tested first in onTouchStart.
     */
    private val shapes = mutableListOf<CircularShape>()

    private var touchIndicator: ShapeDrawable? = null

    /**
     * Shape being drawn in modeMove; it is added to shapes at once, so draw() shows it as it
     * grows.
     */
    private var pendingShape: CircularShape? = null

    private val resources = mView.resources
    private val strokeWidth = resources.getDimension(R.dimen.stroke_tool_style_stroke_width)
    private val outerStrokeWidth = resources.getDimension(R.dimen.rectangular_outer_outline_stroke_width)
    private val anchorRadius = resources.getDimension(R.dimen.anchor_shape_radius)
    private val anchorIconOffset = resources.getDimension(R.dimen.anchor_icon_offset)
    private val touchThreshold = resources.getDimension(R.dimen.tool_touch_threshold)
    /**
     * draw() skips any shape whose width or height is at or below this, and onTouchDown removes a
     * new shape smaller than this on both axes.
     */
    private val minShapeLength = resources.getDimension(R.dimen.min_shape_length_threshold)
    /**
     * selectedIndex is the shape the current gesture changes; activeIndex is the shape that shows
     * handles and that setColor, applyToolStyle and delete act on. -1 means none for both.
     */
    private var selectedIndex = -1
    private var activeIndex = -1
    /**
     * Reported by isActive(); it turns false once the last shape is removed.
     */
    private var hasShape = false
    /**
     * 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right corner, 5 settings marker; -1 when no
     * handle is held.
     */
    private var handleType = -1

    private var active = false

    /**
     * Shape centre minus the touch point when a body drag starts, so the shape keeps its place
     * under the finger instead of jumping its centre there.
     */
    private var dragOffsetX = 0f
    private var dragOffsetY = 0f

    private var settingsIcon: VectorDrawableCompat? = null
    private var deleteIcon: VectorDrawableCompat? = null
    private var popupView : View? = null
    internal var popupWindow: PopupWindow? = null
    private var popupListView: ListView? = null
    private var styleAdapter : SubToolAdapter? = null
    private var styleObservable : Observable<Pair<ToolType, Int>>? = null
    /**
     * Holds the shader setup and popup selection subscriptions so clear() can end them together.
     */
    private val subscriptions = CompositeSubscription()
    private var context = mView.context
    /**
     * Read from the view only for hiding styles; applyBlur overwrites it in place and clear()
     * recycles it.
     */
    private var sourceBitmap: Bitmap? = null

    /**
     * How far the selection outline sits outside the shape's box, in total across both sides. For
     * example, with stroke width 4 and outer outline 2, a stroked circle gets 6, or 3 per side in
     * draw().
     */
    private fun strokeOffset(type: ToolType): Float {
        return when (type) {
            ToolType.SHAPE_CIRCLE_FILL -> 0f
            ToolType.HIDE_CIRCLE_PIXELATE -> (outerStrokeWidth * 2)
            ToolType.HIDE_CIRCLE_BLUR -> (outerStrokeWidth * 2)
            else -> (strokeWidth + outerStrokeWidth)
        }
    }


    /**
     * Sets the style for shapes drawn from now on, reports it to the analytics relay if there is
     * one, and restyles the active shape.
     */
    internal fun applyToolStyle(type: ToolType) {
        toolStyle = type
        listener?.send(AnalyticsEventFactory.toolStyleChanged(toolStyle))

        if (activeIndex > -1) {
            shapes[activeIndex].toolStyleType = toolStyle
        }
    }

    /**
     * The paints are set up first and the popup built before any shader work is scheduled.
     */
    init {
        toolStyle = toolStyleType

        whitePaint.color = Color.WHITE
        anchorStrokePaint.color = Color.BLACK
        anchorStrokePaint.style = Paint.Style.STROKE
        anchorStrokePaint.strokeWidth = resources.getDimension(R.dimen.anchor_outline_stroke_width)

        pixelPaint.isDither = true
        outerOutlinePaint.isDither = true
        outerOutlinePaint.color = Color.WHITE
        outerOutlinePaint.style = Paint.Style.STROKE
        outerOutlinePaint.strokeWidth = outerStrokeWidth

        innerOutlinePaint.isDither = true
        innerOutlinePaint.color = Color.BLACK
        innerOutlinePaint.style = Paint.Style.STROKE
        innerOutlinePaint.strokeWidth = resources.getDimension(R.dimen.rectangular_inner_outline_stroke_width)

        fillPaint.isDither = true
        fillPaint.style = Paint.Style.FILL
        strokePaint.isDither = true
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = strokeWidth
        dottedPaint.isDither = true
        dottedPaint.style = Paint.Style.STROKE
        dottedPaint.strokeWidth = strokeWidth
        // The dash and gap lengths come from resources, with the pattern starting at phase 0.
        dottedPaint.pathEffect = DashPathEffect(floatArrayOf(resources.getDimension(R.dimen.dotted_shape_tool_first_interval),
                resources.getDimension(R.dimen.dotted_shape_tool_second_interval)), 0f)

        initPopupMenu()

        // Only hiding styles need the source bitmap, so other styles never read it.
        if (toolStyle.usesSourceBitmap()) {
            sourceBitmap = mView.getBitmap()
            scheduleShaderSetup(toolStyle)
        }
    }

    /**
     * count is taken before removal, so count == 1 means the list is now empty.
     */
    private fun removeActiveShape() {
        val count = shapes.size
        if (activeIndex >= 0 && count > activeIndex) {
            shapes.removeAt(activeIndex)
            activeIndex = -1
            if (count == 1) {
                hasShape = false
            }
        }
    }

    /**
     * Does nothing without a source bitmap. The work runs on the computation scheduler with no
     * observeOn, and its subscription is kept so clear() can cancel it.
     */
    private fun scheduleShaderSetup(toolStyle: ToolType) {
        if (sourceBitmap != null) {
            val shaderSubscription = shaderSetupObservable().subscribeOn(Schedulers.computation()).subscribe()
            subscriptions.add(shaderSubscription)
        }
    }

    // Deferred work that prepares the shaders used by the hiding styles
    private fun shaderSetupObservable(): Observable<Unit> {
        // defer runs the callable only when subscribed, once for each subscription.
        return Observable.defer(DismissCallable(this))
    }


    /**
     * Builds a copy of the source split into square blocks a 35th of the width wide, each filled
     * with the pixel at its centre. For example, width 1080 gives blockSize 30, 36 columns, and
     * height 1920 gives 64 rows.
     */
    internal fun pixelateSource() {
        // sourceBitmap must be set first; the cast throws on null.
        val source = sourceBitmap as Bitmap
        val w = source.width
        val h = source.height
        // RGB_565 has no alpha channel, so any transparency in the source is lost in the copy.
        val pixelatedBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
        val canvas = Canvas(pixelatedBitmap)
        val blocks = 35
        // max(1, …) keeps blocks at least one pixel wide when the width is under 35. The integer
        // division truncates: width 1000 gives blockSize 28.
        val blockSize = Math.max(1, w / blocks).toDouble()
        val rowCount = ceil(h / blockSize)

        // Fill each block with the colour sampled at its centre
        var y = 0
        while (y < rowCount) {
            // As many columns as it takes to cover the width, like the rows.
            for (x in 0 until ceil(w / blockSize).toInt()) {
                val left = x * blockSize
                val top = blockSize * y
                val half = blockSize / 2
                var lineSample = top + half
                var sample = half + left

                if (sample < 0) {
                    sample = 0.0
                }
                if (lineSample < 0) {
                    lineSample = 0.0
                }

                // The sample point is held inside the bitmap. For example, width 1010 gives
                // blockSize 28 and 37 columns; the last column starts at 1008, its centre 1022 is
                // past the edge, so x 1009 is sampled.
                val sampleX = if (sample >= w) w - 1.0 else sample
                val sampleY = if (lineSample >= h) h - 1.0 else lineSample

                pixelPaint.color = source.getPixel(sampleX.toInt(), sampleY.toInt())
                val size = blockSize.toFloat()
                // The last row or column may run past the bitmap edge; the canvas clips it.
                canvas.drawRect(x * size, size * y, (left + blockSize).toFloat(), (top + blockSize).toFloat(), pixelPaint)
            }
            y++
        }
        // CLAMP repeats the edge pixels wherever a circle reaches outside the bitmap.
        val shader = BitmapShader(pixelatedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        pixelatePaint.shader = shader
    }

    private fun initPopupMenu(){
        styleAdapter = SubToolAdapter(context, emptyList(), toolStyle)
        styleAdapter?.setSelectedColor(mView.getDarkMutedColor())
        popupView = LayoutInflater.from(context).inflate(R.layout.layout_tool_style_popup_menu, null, false)
        popupListView = popupView?.findViewById(R.id.popup_list_view)
        popupListView?.adapter = styleAdapter
        val width = resources.getDimension(R.dimen.style_popup_width)
        popupWindow = PopupWindow(popupView, width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT, true)
        styleObservable = styleAdapter?.getToolSelections()
        val selectionSubscription = styleObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe(CirclePopupListener(this))
        subscriptions.add(selectionSubscription)
        settingsIcon = VectorDrawableCompat.create(mView.context.resources, R.drawable.ic_settings_black_24dp, null)
        deleteIcon = VectorDrawableCompat.create(mView.context.resources, R.drawable.ic_delete_annotation_black_24dp, null)

        val iconSize = anchorRadius.toInt() * 2
        settingsIcon?.setBounds(0, 0, iconSize, iconSize)
        deleteIcon?.setBounds(0, 0, iconSize, iconSize)
    }

    override fun clear() {
        sourceBitmap?.recycle()
        subscriptions.unsubscribe()
        shapes.clear()
        activeIndex = -1
        hasShape = false
        popupWindow = null
    }

    /**
     * True only while setEditable(true) is in effect; draw() shows handles only then.
     */
    fun isEditable(): Boolean {
        return active
    }

    override fun draw(canvas: Canvas) {
        var index = 0
        for (shape in shapes) {
            val isActive = index == activeIndex && isEditable()
            // A fresh shape starts with start equal to end, so it stays hidden until it is wider
            // and taller than minShapeLength.
            if (shape.end.x == 0f || shape.end.y == 0f ||
                    Math.abs(shape.end.x - shape.start.x) <= minShapeLength ||
                    Math.abs(shape.end.y - shape.start.y) <= minShapeLength)
            {
                //Ignore
            } else {
                // The shader has no local matrix, so it samples the processed bitmap at the
                // circle's own canvas coordinates and shows that part of it.
                if (shape.toolStyleType.usesSourceBitmap()) {
                    val paint = if (shape.toolStyleType == ToolType.HIDE_CIRCLE_PIXELATE) pixelatePaint else blurPaint
                    drawCenterDot(canvas, shape, paint)
                } else {
                    // The style paints are shared by all shapes, so each shape's colour is set
                    // just before its circle is drawn.
                    paintFor(shape.toolStyleType).color = shape.color
                    canvas.drawCircle(shape.centerPointF.x, shape.centerPointF.y, shape.radius.toFloat(), paintFor(shape.toolStyleType))
                }

                if (isActive) {
                    // Half the offset goes on each side of the shape's box.
                    val offset = strokeOffset(shape.toolStyleType) / 2

                    val right = shape.right.toFloat()
                    val left = shape.left.toFloat()
                    val top = shape.top.toFloat()
                    val bottom = shape.bottom.toFloat()

                    val outlineRight = shape.right + offset
                    val outlineLeft = shape.left - offset
                    val outlineTop = shape.top - offset
                    val outlineBottom = shape.bottom + offset

                    // The outline, anchors and markers go around the outline box, while the plain
                    // bounds are used for the hiding-style circle outline.
                    drawCircle(canvas, outlineRight, outlineTop, outlineBottom, outlineLeft,
                            outerOutlinePaint, innerOutlinePaint, anchorRadius, anchorStrokePaint, whitePaint,
                            shape.toolStyleType, shape.color, right, left, top, bottom, settingsIcon, anchorIconOffset, deleteIcon)
                }
            }
            index++
        }
    }

    /**
     * Only modeCreate and modeEdit gestures are left alone here; in any other mode a new shape
     * starts at the event point and becomes the active one.
     */
    override fun onTouchMove(event: MotionEvent) {
        if (mode == modeCreate || mode == modeEdit) {
            return
        }

        mode = modeMove
        touchIndicator = ShapeDrawable(OvalShape())

        addShape(event.x, event.y)
        activeIndex = shapes.size - 1
        hasShape = true
    }

    /**
     * Blurs sourceBitmap in place with RenderScript, then makes it the shader for blurPaint.
     */
    fun applyBlur()
    {
        //Blur the bitmap
        val rs = RenderScript.create(context)

        //Create allocation from Bitmap
        val allocation = Allocation.createFromBitmap(rs, sourceBitmap)

        //Create allocation with the same type
        val blurredAllocation = Allocation.createTyped(rs, allocation.type)

        //Create script
        val blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        //Set blur radius
        blurScript.setRadius(25.0f)
        //Set input for script
        blurScript.setInput(allocation)
        //Call script for output allocation
        blurScript.forEach(blurredAllocation)

        //Copy script result into bitmap
        blurredAllocation.copyTo(sourceBitmap)
        // The allocations, script and context are destroyed only after the result has been copied
        // back.
        allocation.destroy()
        blurredAllocation.destroy()
        blurScript.destroy()
        rs.destroy()

        val shader = BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        blurPaint.shader = shader

    }

    /**
     * Applies the current point to the shape picked in onTouchStart, or to the shape being drawn,
     * according to mode.
     */
    override fun onTouchUp(event: MotionEvent) {
        val x = event.x.toInt()
        val y = event.y.toInt()
        if (mode == modeEdit && selectedIndex > -1 && selectedIndex < shapes.size && shapes.isNotEmpty()) {
            val s = shapes[selectedIndex]
            val range = makeBoundingBox(s.start, s.end)

            // The held corner of the shape's box moves to the point and the opposite corner stays
            // put; fitCircleToRange then fits the circle to the new box.
            when (handleType) {
                1 -> {
                    range.left = x; range.top = y
                }
                2 -> {
                    range.right = x; range.top = y
                }
                3 -> {
                    range.left = x; range.bottom = y
                }
                4 -> {
                    range.right = x; range.bottom = y
                }
            }

            // With handle 5 (settings) the box is unchanged and is simply refitted.
            fitCircleToRange(range, s)

        } else if (mode == modeCreate && shapes.isNotEmpty() && selectedIndex > -1 && selectedIndex < shapes.size) {
            val s = shapes[selectedIndex]
            // reposition current shape
            val halfX = s.radius.toFloat()
            val halfY = s.radius.toFloat()
            val left = (x + dragOffsetX - halfX).toInt()
            val top = (y + dragOffsetY - halfY).toInt()
            val right = (x + dragOffsetX + halfX).toInt()
            val bottom = (y + dragOffsetY + halfY).toInt()

            s.left = left
            s.top = top
            s.right = right
            s.bottom = bottom
            s.centerPointF.set(((left + right) / 2).toFloat(), ((top + bottom) / 2).toFloat())
            s.start.set(left.toFloat(), top.toFloat())
            s.end.set(right.toFloat(), bottom.toFloat())

        } else if (mode == modeMove) {
            // The pending shape's end follows the point, and the circle is refitted to the box
            // from start to end.
            pendingShape?.end?.x = x.toFloat()
            pendingShape?.end?.y = y.toFloat()
            commitShape(pendingShape)
        }
    }

    /**
     * Draws the selection around one shape: a two-tone box, four corner anchors, and the settings
     * and delete markers.
     */
    private fun drawCircle(canvas: Canvas, outlineRight: Float, outlineTop: Float, outlineBottom: Float, outlineLeft: Float,
                           outerOutlinePaint: Paint, innerOutlinePaint: Paint,
                           anchorRadius: Float, anchorStrokePaint: Paint, whitePaint: Paint,
                           toolStyleType: ToolType, color: Int,
                           right: Float, left: Float, top: Float, bottom: Float, settingsIcon: VectorDrawableCompat?,
                           anchorIconOffset: Float, crossIcon: VectorDrawableCompat?) {

        // The thinner black line over the wider white one gives a two-tone border.
        canvas.drawRect(outlineRight, outlineTop, outlineLeft, outlineBottom, outerOutlinePaint)
        canvas.drawRect(outlineRight, outlineTop, outlineLeft, outlineBottom, innerOutlinePaint)

        // Each anchor is drawn twice: first with the black stroke, then filled white.
        drawAnchorCircles(canvas, outlineRight, outlineLeft, outlineTop, outlineBottom, anchorRadius, anchorStrokePaint)
        drawAnchorCircles(canvas, outlineRight, outlineLeft, outlineTop, outlineBottom, anchorRadius, whitePaint)

        var adjustedColor = 0
        // Hiding styles have no coloured edge of their own, so the circle itself is outlined as
        // well, and their markers are black.
        if (toolStyleType.usesSourceBitmap()) {
            adjustedColor = Color.BLACK

            val cx = (right + left) / 2
            val cy = (top + bottom) / 2
            val radius = (bottom - top) / 2

            canvas.drawCircle(cx, cy, radius, outerOutlinePaint)
            canvas.drawCircle(cx, cy, radius, innerOutlinePaint)
        } else {
            // For colour styles the marker tint comes from selectIfEqual applied to the shape
            // colour.
            adjustedColor = selectIfEqual(color, Color.WHITE, Color.BLACK)
        }
        // Settings sits at the top-right and delete at the top-left, the corners that onTouchStart
        // tests for these markers.
        drawMarker(canvas, outlineRight, outlineTop, settingsIcon, whitePaint, adjustedColor, anchorRadius, anchorIconOffset)
        drawMarker(canvas, outlineLeft, outlineTop, crossIcon, whitePaint, adjustedColor, anchorRadius, anchorIconOffset)
    }

    /**
     * Drops the active shape, so no handles are drawn; the shapes themselves stay.
     */
    override fun finish() {
        activeIndex = -1
    }

    override fun getToolType(): Int {
        return shapes.size
    }

    /**
     * Styles without a matching case, hiding styles among them, fall back to strokePaint.
     */
    private fun paintFor(t: ToolType): Paint {
        return when (t) {
            ToolType.SHAPE_CIRCLE_STROKE -> strokePaint
            ToolType.SHAPE_CIRCLE_FILL -> fillPaint
            ToolType.SHAPE_CIRCLE_DOTTED -> dottedPaint
            else -> strokePaint
        }
    }

    /**
     * Returns true when the touch hits a shape's anchor, marker or body and sets mode, indices and
     * handle to match; returns false when nothing is hit.
     */
    override fun onTouchStart(event: MotionEvent, context: Context): Boolean {
        val x = event.x
        val y = event.y
        val pt = PointF(x, y)

        // The list is walked from last to first, so where shapes overlap the one drawn on top
        // wins.
        val reversedShapes = shapes.reversed()

        var i = 0
        for (shape in reversedShapes) {
            // Maps the reversed position back to the list index: with 3 shapes, i = 0 is index 2.
            val shapeIndex = shapes.size - 1 - i

            val topRightDistance = distanceBetween(PointF(shape.right.toFloat(), shape.top.toFloat()), pt)
            val topLeftDistance = distanceBetween(PointF(shape.left.toFloat(), shape.top.toFloat()), pt)
            val bottomRightDistance = distanceBetween(PointF(shape.right.toFloat(), shape.bottom.toFloat()), pt)
            val bottomLeftDistance = distanceBetween(PointF(shape.left.toFloat(), shape.bottom.toFloat()), pt)
            val centerDistance = distanceBetween(shape.centerPointF, pt)

            val settingsDistance = distanceBetween(PointF(shape.right.toFloat(), shape.top.toFloat() - anchorIconOffset), pt)
            val deleteDistance = distanceBetween(PointF(shape.left.toFloat(), shape.top.toFloat() - anchorIconOffset), pt)

            // Checks go in a fixed order: corners (top-right, top-left, bottom-right,
            // bottom-left), settings, delete, then body. The first hit decides, each within
            // anchorRadius plus touchThreshold.
            if (topRightDistance < anchorRadius + touchThreshold) {
                mode = modeEdit
                selectedIndex = shapeIndex
                activeIndex = shapeIndex
                handleType = 2
                return true
            }
            if (topLeftDistance < anchorRadius + touchThreshold) {
                mode = modeEdit
                selectedIndex = shapeIndex
                activeIndex = shapeIndex
                handleType = 1
                return true
            }
            if (bottomRightDistance < anchorRadius + touchThreshold) {
                mode = modeEdit
                selectedIndex = shapeIndex
                activeIndex = shapeIndex
                handleType = 4
                return true
            }
            if (bottomLeftDistance < anchorRadius + touchThreshold) {
                mode = modeEdit
                selectedIndex = shapeIndex
                activeIndex = shapeIndex
                handleType = 3
                return true
            }
            if (settingsDistance < anchorRadius + touchThreshold) {
                mode = modeEdit
                selectedIndex = shapeIndex
                activeIndex = shapeIndex
                handleType = 5
                // The popup opens at the marker's position, listing the style variants of the
                // shape's parent style.
                showPopup(shape.right, shape.top - anchorIconOffset.toInt(), ToolResources.getStyleVariants(shape.toolStyleType.parent), shape.toolStyleType)
                return true
            }
            // Delete works only on a shape that is already active, so a touch there on any other
            // shape falls through to the body test.
            if (deleteDistance < anchorRadius + touchThreshold && shapeIndex == activeIndex) {
                mode = modeEdit
                activeIndex = shapeIndex
                selectedIndex = -1
                removeActiveShape()
                return true
            }

            // A body hit starts a drag: onTouchUp recentres the shape, keeping this offset.
            if (centerDistance < shape.radius + touchThreshold) {
                mode = modeCreate
                selectedIndex = shapeIndex
                activeIndex = shapeIndex
                // (right + left) / 2 is integer division, so the centre used here can be half a
                // pixel from centerPointF.
                dragOffsetX = ((shape.right + shape.left) / 2 - x)
                dragOffsetY = ((shape.top + shape.bottom) / 2 - y)
                return true
            }
            i++
        }

        return false
    }

    /**
     * Start, end and centre all begin at the touch point. Hiding styles record black, because
     * their fill comes from the shader.
     */
    private fun addShape(x: Float, y: Float) {
        val needsBitmap = toolStyle.usesSourceBitmap()
        val startColor = if (needsBitmap) Color.BLACK else color
        pendingShape = CircularShape(PointF(x, y), PointF(x, y), PointF(x, y), toolStyleType = toolStyle, color = startColor)

        shapes.add(pendingShape as CircularShape)
    }

    /**
     * Does nothing for null; otherwise fits the circle to the box from start to end.
     */
    private fun commitShape(shape: CircularShape?) {
        if (shape != null) {
            fitCircleToRange(makeBoundingBox(shape.start, shape.end), shape)
        }
    }

    /**
     * Ends the current gesture: clears the selection and handle, may discard a tiny new shape, and
     * always returns to idle with no drag offset.
     */
    override fun onTouchDown(event: MotionEvent) {

        if (mode == modeCreate || mode == modeEdit) {
            selectedIndex = -1
            handleType = -1
        } else if (mode == modeMove) {
            if (!shapes.isEmpty()) {
                val shape = shapes.last()
                // The shape is dropped only if it is under the minimum on both axes; one that is
                // thin on just one axis stays in the list, and draw() skips it.
                if (Math.abs(shape.end.x - shape.start.x) < minShapeLength && Math.abs(shape.end.y - shape.start.y) < minShapeLength) {
                    shapes.removeAt(shapes.size - 1)
                    activeIndex = -1
                    if (shapes.isEmpty()) hasShape = false
                }
            }
        }
        mode = modeIdle
        dragOffsetX = 0f
        dragOffsetY = 0f
    }

    /**
     * Affects shapes drawn from now on and recolours the active shape at once.
     */
    override fun setColor(newColor: Int) {
        color = newColor
        if (activeIndex > -1) {
            shapes[activeIndex].color = color
        }
    }

    /**
     * Fills the whole circle with the given shader paint, not just a dot.
     */
    private fun drawCenterDot(canvas: Canvas, s: CircularShape, paint: Paint) {
        canvas.drawCircle(s.centerPointF.x, s.centerPointF.y, s.radius.toFloat(), paint)
    }

    override fun isActive(): Boolean {
        return hasShape
    }

    /**
     * Turning editing off also drops the active shape, so handles disappear at once.
     */
    override fun setEditable(editable: Boolean) {
        active = editable
        if (!active) {
            activeIndex = -1
        }
    }

    /**
     * Fills the popup with the given variants, marks the current style, and shows the popup at the
     * view's on-screen position plus x and y.
     */
    private fun showPopup(x: Int, y: Int, variants: List<Pair<ToolType, Int>>, type: ToolType)
    {
        styleAdapter?.setIcons(variants)
        styleAdapter?.setSelectedTool(type)
        styleAdapter?.notifyDataSetChanged()

        var popupOffset: Int
        // y is in view coordinates; adding the view's on-screen top turns it into a window
        // position.
        popupOffset = mView.getViewCoordinates().second.toInt() + y
        // Measured now, since the height is 0 until the popup is first laid out. A popupView that
        // is null, or a height that cannot be cast to Int, throws here.
        popupView?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.makeMeasureSpec(mView.height, View.MeasureSpec.AT_MOST))
        val popupHeight = popupView?.measuredHeight as Int
        // For example, with view height 1000, y 900 and popup height 300, 1200 would overrun the
        // view, so the popup moves up by 300 and ends at the marker.
        if (y + popupHeight > mView.height)
        {
            popupOffset -= popupHeight
        }

        popupWindow?.showAtLocation(mView, Gravity.NO_GRAVITY, mView.getViewCoordinates().first.toInt() + x, popupOffset)
    }
}
