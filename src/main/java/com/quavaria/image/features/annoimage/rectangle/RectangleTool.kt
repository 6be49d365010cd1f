/*
 * A rectangle annotation tool for an AnnotateView that lets the user draw, move, resize, restyle
 * and delete rectangles. onTouchStart hit-tests the existing shapes and picks a mode. onTouchMove
 * starts a new shape unless a drag or edit is under way, and onTouchUp applies each event point to
 * the shape for the current mode. onTouchDown ends the gesture and returns to idle. All of these
 * share the shapes list, the mode, and the selectedIndex, activeIndex and anchorIndex fields. Blur
 * and pixelate styles fill their rectangles with shaders built on the computation thread from a
 * copy of the view's bitmap. A popup lists style variants, and clear drops every subscription.
 */
package com.quavaria.image.features.annoimage.rectangle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Shader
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
import com.quavaria.image.core.selectIfEqual
import com.quavaria.image.core.usesSourceBitmap
import com.quavaria.image.features.annoimage.AnnotateTool
import com.quavaria.image.features.annoimage.AnnotateView
import com.quavaria.image.features.annoimage.SubToolAdapter
import com.quavaria.image.features.annoimage.ToolResources
import com.quavaria.image.features.annoimage.ToolType
import com.quavaria.image.features.annoimage.drawRectAnchors
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * mView supplies the resources, the bitmap, the dark muted color, the view coordinates and
 * redraws. When analytics is null, style changes are simply not reported.
 */
class RectangleTool(internal val mView: AnnotateView, toolStyleType: ToolType, private val analytics: AnalyticsEventRelay?) : AnnotateTool {
    /**
     * Holds the background blur job and the popup style-selection subscription, so that clear
     * cancels both together.
     */
    private val subscriptions = CompositeSubscription()
    private val resources = mView.resources
    /**
     * The hit radius for anchors and markers is anchorRadius + touchThreshold. minShapeLength is
     * the smallest side a shape may keep.
     */
    private val anchorRadius = resources.getDimension(R.dimen.anchor_shape_radius)
    private val anchorIconOffset = resources.getDimension(R.dimen.anchor_icon_offset)
    private val touchThreshold = resources.getDimension(R.dimen.tool_touch_threshold)
    private val minShapeLength = resources.getDimension(R.dimen.min_shape_length_threshold)
    private val context = mView.context
    /**
     * The default color for new plain shapes and the initial color of the shape paints; setColor
     * replaces it.
     */
    private var color = Color.parseColor("#FFF44336")
    private var toolStyle = toolStyleType
    /**
     * Receives one sampled color per mosaic block in setupPixelateShader.
     */
    private val samplePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The fill, stroke and dotted paints are shared by all shapes, so draw sets their color from
     * each shape before using them.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isDither = true
        color = this@RectangleTool.color
        style = Paint.Style.FILL
        strokeWidth = 0f
    }
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isDither = true
        color = this@RectangleTool.color
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.stroke_tool_style_stroke_width)
    }
    private val dottedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isDither = true
        color = this@RectangleTool.color
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.stroke_tool_style_stroke_width)
        // Alternating dash and gap lengths with a phase of 0, so every dotted outline starts with
        // a dash.
        pathEffect = DashPathEffect(floatArrayOf(
                resources.getDimension(R.dimen.dotted_shape_tool_first_interval),
                resources.getDimension(R.dimen.dotted_shape_tool_second_interval)), 0f)
    }
    private val whitePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }
    /**
     * Bitmap styles keep this black outline, while plain shapes have it recolored in draw each
     * time their anchors are shown.
     */
    private val anchorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (toolStyle.usesSourceBitmap()) Color.BLACK else this@RectangleTool.color
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.anchor_outline_stroke_width)
    }
    /**
     * The wide white outline is drawn first and the thinner black one over it, so a selected blur
     * or pixelate area stays visible on light or dark images.
     */
    private val outerOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isDither = true
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.rectangular_outer_outline_stroke_width)
    }
    private val innerOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isDither = true
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.rectangular_inner_outline_stroke_width)
    }
    /**
     * These two paints get their shaders only when the background job finishes; until then they
     * draw with no shader.
     */
    private val pixelateShaderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val blurShaderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Gesture modes: idle between gestures, drag moves a whole shape, draw sizes a new shape, edit
     * moves a corner or opens a marker action.
     */
    private val idleMode = 0
    private val dragMode = 1
    private val drawMode = 2
    private val editMode = 3
    private var mode = idleMode
    /**
     * Shapes in draw order, so the last one is topmost and is hit-tested first.
     */
    private var shapes: ArrayList<RectangularShape> = arrayListOf()
    /**
     * selectedIndex is the shape changed by the current gesture, and activeIndex is the one
     * showing anchors and receiving setColor and setToolStyle; -1 means none.
     */
    private var selectedIndex = -1
    private var activeIndex = -1
    /**
     * anchorIndex codes are 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right and 5 the
     * settings marker.
     */
    private var anchorIndex = -1
    /**
     * The shape being drawn; in draw mode its end follows the touch point.
     */
    private var pendingShape: RectangularShape? = null
    /**
     * Set when a shape is added and cleared when removals empty the list.
     */
    private var hasNewShape = false
    private var active = false
    /**
     * Distances from the grab point to each edge, set when a drag starts so the shape keeps its
     * size while it moves.
     */
    private var leftOffset = 0f
    private var topOffset = 0f
    private var rightOffset = 0f
    private var bottomOffset = 0f
    /**
     * A copy of the view's bitmap, later overwritten in place by the blur.
     */
    private var sourceBitmap: Bitmap? = null
    private var settingsIcon: VectorDrawableCompat? = null
    private var deleteIcon: VectorDrawableCompat? = null
    internal var popupWindow: PopupWindow? = null
    private var popupView: View? = null
    private var popupListView: ListView? = null
    private var styleAdapter: SubToolAdapter? = null
    private var styleObservable: Observable<Pair<ToolType, Int>>? = null

    /**
     * Reports whether shapes have been added and not all removed.
     */
    override fun isActive(): Boolean {
        return hasNewShape
    }
    override fun getToolType(): Int {
        return shapes.size
    }

    fun isEditable(): Boolean {
        return active
    }

    /**
     * The popup is built for every style, but the bitmap is fetched and processed only for styles
     * that use the source bitmap, so only then do the shader paints get shaders.
     */
    init {
        samplePaint.isDither = true
        toolStyle = toolStyleType
        setupPopupMenu()
        if (toolStyle.usesSourceBitmap()) {
            sourceBitmap = mView.getBitmap()
            this.applyBlur(toolStyle)
        }
    }

    /**
     * Recycles the bitmap, empties the shapes, and cancels the background work and the style
     * subscription. The popup reference is dropped too.
     */
    override fun clear() {
        sourceBitmap?.recycle()
        shapes.clear()
        activeIndex = -1
        hasNewShape = false
        subscriptions.unsubscribe()
        popupWindow = null
    }

    /**
     * Runs both shader builds on the computation scheduler; errors are printed, and the emitted
     * values are ignored because the shaders are set as side effects.
     */
    fun applyBlur(toolStyle: ToolType) {
        if (sourceBitmap != null) {
            val sub = createBlurObservable()
                    .subscribeOn(Schedulers.computation())
                    .subscribe({ }, { it.printStackTrace() })
            subscriptions.add(sub)
        }
    }

    fun createBlurObservable(): Observable<Unit> {
        // defer postpones both calls until subscription, so they run on the subscribing scheduler.
        // just evaluates its arguments in order, so the pixelate mosaic samples the bitmap before
        // the blur overwrites it.
        return Observable.defer { Observable.just(setupPixelateShader(), setupBlurShader()) }
    }

    /**
     * Blurs sourceBitmap in place with the RenderScript intrinsic at radius 25. The output is
     * copied back before every RenderScript object is destroyed, and the blurred bitmap then backs
     * the blur shader.
     */
    fun setupBlurShader() {
        val rs = RenderScript.create(context)
        val input = Allocation.createFromBitmap(rs, sourceBitmap)
        val output = Allocation.createTyped(rs, input.type)
        val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
        script.setRadius(25f)
        script.setInput(input)
        script.forEach(output)
        output.copyTo(sourceBitmap)
        input.destroy()
        output.destroy()
        script.destroy()
        rs.destroy()
        // With no local matrix, bitmap pixel (0,0) maps to the canvas origin, so a rectangle shows
        // the blurred pixels beneath it; CLAMP repeats edge pixels outside the bitmap.
        blurShaderPaint.shader = BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }

    /**
     * Builds a mosaic of square blocks, about 35 across, each filled with the color of its centre
     * pixel, and uses it as the pixelate shader. RGB_565 stores no alpha.
     */
    fun setupPixelateShader() {
        val bitmap = sourceBitmap as Bitmap
        val pixelateSampled = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.RGB_565)
        val canvas = Canvas(pixelateSampled)
        // Block size in whole pixels; at least one so narrow bitmaps still get a finite grid
        val xStepDouble = max(1, bitmap.width / 35).toDouble()
        // Rows use the same step as columns, so the blocks are square.
        val yStepDouble = xStepDouble
        var offsetX: Double
        var offsetY: Double
        // Rows are rounded up so the last partial row is covered; blocks past the bitmap edge are
        // clipped by the canvas.
        for (a in 0 until (ceil(bitmap.height.toDouble() / yStepDouble)).toInt()) {
            // Columns of width/35 px are rounded up like the rows. For example, width 1000 gives a
            // 28 px step, 36 columns cover 1008 px, and a 700 px height gives ceil(700/28) = 25 rows.
            for (b in 0 until (ceil(bitmap.width.toDouble() / xStepDouble)).toInt()) {
                offsetY = a.toDouble() * yStepDouble
                offsetX = b.toDouble() * xStepDouble
                // Sample the block's centre, kept inside the bitmap
                val pixelSampleX = min(max(0.0, offsetX + (xStepDouble / 2.0)), (bitmap.width - 1).toDouble())
                val pixelSampleY = min(max(0.0, offsetY + (yStepDouble / 2.0)), (bitmap.height - 1).toDouble())
                // The sample is truncated to whole pixels before it is read.
                samplePaint.color = bitmap.getPixel(pixelSampleX.toInt(), pixelSampleY.toInt())
                canvas.drawRect(offsetX.toFloat(), offsetY.toFloat(), (offsetX + xStepDouble).toFloat(), (offsetY + yStepDouble).toFloat(), samplePaint)
            }
        }
        pixelateShaderPaint.shader = BitmapShader(pixelateSampled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }

    /**
     * The adapter starts empty and is filled by showPopup. Choosing an item on the main thread
     * applies the style, closes the popup and redraws. The final PopupWindow argument makes the
     * popup focusable.
     */
    fun setupPopupMenu() {
        styleAdapter = SubToolAdapter(context, emptyList(), toolStyle)
        styleAdapter?.setSelectedColor(mView.getDarkMutedColor())
        popupView = LayoutInflater.from(context).inflate(R.layout.layout_tool_style_popup_menu, null, false)
        popupListView = popupView?.findViewById(R.id.popup_list_view)
        popupListView?.adapter = styleAdapter
        val popupWidth = resources.getDimension(R.dimen.style_popup_width).toInt()
        popupWindow = PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        styleObservable = styleAdapter?.getToolSelections()
        val toolStyleSub = styleObservable?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe {
                    setToolStyle(it.first)
                    popupWindow?.dismiss()
                    mView.invalidate()
                }
        subscriptions.add(toolStyleSub)
        settingsIcon = VectorDrawableCompat.create(mView.context.resources, R.drawable.ic_settings_black_24dp, null)
        deleteIcon = VectorDrawableCompat.create(mView.context.resources, R.drawable.ic_delete_annotation_black_24dp, null)
        // The icons are square with a side of twice the truncated radius; for example, a radius of
        // 12.5 gives 12 and 24 px icons.
        val iconSize = anchorRadius.toInt() * 2
        settingsIcon?.setBounds(0, 0, iconSize, iconSize)
        deleteIcon?.setBounds(0, 0, iconSize, iconSize)
    }

    /**
     * Refreshes the listed variants and the highlighted one, then turns view coordinates into
     * window coordinates with the view's offset before showing the popup.
     */
    fun showPopup(x: Int, y: Int, iconIds: List<Pair<ToolType, Int>>, toolType: ToolType) {
        styleAdapter?.let { adapter ->
            with(adapter) {
                setIcons(iconIds)
                setSelectedTool(toolType)
                this.notifyDataSetChanged()
            }
        }
        val (offsetX, offsetY) = mView.getViewCoordinates()
        var popupY = y + offsetY.toInt()
        // Measures with the height capped at the view's height so the flip test below uses a
        // bounded height.
        popupView?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.makeMeasureSpec(mView.height, View.MeasureSpec.AT_MOST))
        val popupViewHeight = popupView?.measuredHeight as Int
        // Open above the anchor when the popup would run past the view's bottom
        if (y + popupViewHeight > mView.height) {
            popupY -= popupViewHeight
        }
        popupWindow?.showAtLocation(mView, Gravity.NO_GRAVITY, x + offsetX.toInt(), popupY)
    }

    /**
     * Sets the style for future shapes and for the active shape, if any, and reports the change.
     */
    internal fun setToolStyle(toolStyle: ToolType?) {
        this.toolStyle = toolStyle as ToolType
        analytics?.send(AnalyticsEventFactory.toolStyleChanged(this.toolStyle))
        if (activeIndex > -1) {
            shapes[activeIndex].toolStyleType = this.toolStyle
        }
    }

    /**
     * Returns true when a shape, corner or marker was hit. Shapes are tested from the top, and the
     * first shape with any hit wins, so a topmost interior beats a lower shape's corner. Within a
     * shape the checks run in order: corners, settings, delete, interior.
     */
    override fun onTouchStart(event: MotionEvent, context: Context): Boolean {
        val x = event.x
        val y = event.y
        val touchPoint = PointF(x, y)
        popupWindow?.isShowing.let {
            popupWindow?.dismiss()
        }
        // Topmost shapes are checked first
        val shapesIt = shapes.reversed().iterator()
        var index = 0
        var currShape: RectangularShape
        while (shapesIt.hasNext()) {
            currShape = shapesIt.next()
            // start and end may lie in any order, so the bounds are rebuilt with min and max
            // before hit-testing.
            with(currShape) {
                rectF.left = min(start.x, end.x)
                rectF.right = max(start.x, end.x)
                rectF.top = min(start.y, end.y)
                rectF.bottom = max(start.y, end.y)
            }
            // Maps the reversed position back to the list index; with 3 shapes, the first
            // iteration (index 0) is shape 2.
            val shapeIndex = shapes.size - 1 - index
            val topLeft = PointF(currShape.rectF.left, currShape.rectF.top)
            val topRight = PointF(currShape.rectF.right, currShape.rectF.top)
            val bottomLeft = PointF(currShape.rectF.left, currShape.rectF.bottom)
            val bottomRight = PointF(currShape.rectF.right, currShape.rectF.bottom)
            // The markers sit anchorIconOffset above the top-left and top-right corners, the same
            // offset passed to drawMarker in draw.
            val settingsOffsetPoint = PointF(currShape.rectF.left, currShape.rectF.top - anchorIconOffset)
            val deleteOffsetPoint = PointF(currShape.rectF.right, currShape.rectF.top - anchorIconOffset)
            val topLeftDistance = distanceBetween(topLeft, touchPoint)
            val topRightDistance = distanceBetween(topRight, touchPoint)
            val bottomLeftDistance = distanceBetween(bottomLeft, touchPoint)
            val bottomRightDistance = distanceBetween(bottomRight, touchPoint)
            val settingsDistance = distanceBetween(settingsOffsetPoint, touchPoint)
            val deleteDistance = distanceBetween(deleteOffsetPoint, touchPoint)
            when {
                topLeftDistance < anchorRadius + touchThreshold -> {
                    mode = editMode
                    selectedIndex = shapeIndex
                    activeIndex = shapeIndex
                    // onTouchUp moves this corner to later touch points.
                    anchorIndex = 1
                    return true
                }
                topRightDistance < anchorRadius + touchThreshold -> {
                    mode = editMode
                    selectedIndex = shapeIndex
                    activeIndex = shapeIndex
                    anchorIndex = 2
                    return true
                }
                bottomLeftDistance < anchorRadius + touchThreshold -> {
                    mode = editMode
                    selectedIndex = shapeIndex
                    activeIndex = shapeIndex
                    anchorIndex = 3
                    return true
                }
                bottomRightDistance < anchorRadius + touchThreshold -> {
                    mode = editMode
                    selectedIndex = shapeIndex
                    activeIndex = shapeIndex
                    anchorIndex = 4
                    return true
                }
                // Opens the variants of the shape's parent style. Code 5 matches no corner in
                // onTouchUp, so the shape keeps its geometry.
                settingsDistance < anchorRadius + touchThreshold -> {
                    mode = editMode
                    selectedIndex = shapeIndex
                    activeIndex = shapeIndex
                    anchorIndex = 5
                    showPopup(currShape.rectF.left.toInt(), currShape.rectF.top.toInt() - anchorIconOffset.toInt(),
                            ToolResources.getStyleVariants(currShape.toolStyleType.parent)
                            , currShape.toolStyleType)
                    return true
                }
                // Delete responds only on the shape that is already active, the only one whose
                // markers draw shows.
                deleteDistance < anchorRadius + touchThreshold && shapeIndex == activeIndex -> {
                    mode = editMode
                    activeIndex = shapeIndex
                    selectedIndex = -1
                    removeActiveShape()
                    return true
                }
                // The test is strict, so points exactly on an edge don't start a drag.
                x > currShape.rectF.left && x < currShape.rectF.right && y > currShape.rectF.top && y < currShape.rectF.bottom -> {
                    mode = dragMode
                    selectedIndex = shapeIndex
                    // For example, with left 100, right 300 and a touch at x 150, leftOffset is 50
                    // and rightOffset is 150; moving to x 200 then gives start.x 150 and end.x
                    // 350, keeping the width at 200.
                    leftOffset = abs(x - currShape.rectF.left)
                    rightOffset = abs(currShape.rectF.right - x)
                    topOffset = abs(y - currShape.rectF.top)
                    bottomOffset = abs(currShape.rectF.bottom - y)
                    activeIndex = shapeIndex
                    return true
                }
            }
            index++
        }
        // No shape was hit, so the mode and indices stay as they were.
        return false
    }

    /**
     * Ends a gesture. A freshly drawn shape under minShapeLength on both axes is discarded; for
     * example, with 20, a 15x10 shape is removed but a 15x40 one is kept. The mode always returns
     * to idle.
     */
    override fun onTouchDown(event: MotionEvent) {
        if (mode == drawMode) {
            if (shapes.isNotEmpty()) {
                val lastShape = shapes.last()
                if (abs(lastShape.end.x - lastShape.start.x) < minShapeLength && abs(lastShape.end.y - lastShape.start.y) < minShapeLength) {
                    shapes.removeAt(shapes.size - 1)
                    activeIndex = -1
                    // hasNewShape is cleared only when no shapes remain.
                    if (shapes.isEmpty()) hasNewShape = false
                } else {
                    enforceMinLength(lastShape)
                }
            }
        } else if (mode == editMode && shapes.isNotEmpty()) {
            if (selectedIndex > -1 && selectedIndex < shapes.size) {
                enforceMinLength(shapes[selectedIndex])
            }
        }
        // Clears the gesture's selection but keeps activeIndex, so the touched shape stays active
        // with its anchors.
        if (mode == dragMode || mode == editMode) {
            selectedIndex = -1
            anchorIndex = -1
        }
        mode = idleMode
    }

    /**
     * A zero-width shape gets minShapeLength of width by moving its start left, or else a zero
     * height gets it by moving its start up, where the start stays inside the image. Only one axis
     * is adjusted per call.
     */
    private fun enforceMinLength(shape: RectangularShape) {
        if (abs(shape.end.x - shape.start.x) == 0f) {
            // The start must stay right of 0; with minShapeLength 20, start.x 50 becomes 30, but
            // 15 is left unchanged.
            if (shape.start.x - minShapeLength > 0)
                shape.start.x = shape.start.x - minShapeLength
        } else if (abs(shape.end.y - shape.start.y) == 0f) {
            if (shape.start.y - minShapeLength > 0)
                shape.start.y = shape.start.y - minShapeLength
        }
    }

    /**
     * In drag or edit mode the gesture already has its shape. Otherwise each call appends a new
     * zero-size shape at the event point and makes it active.
     */
    override fun onTouchMove(event: MotionEvent) {
        if (mode == dragMode || mode == editMode) {
            return
        } else {
            mode = drawMode
            pendingShape = null
            // Bitmap styles store black as the shape color.
            val shapeColor = if (toolStyle.usesSourceBitmap())
                Color.BLACK
            else
                color
            pendingShape = RectangularShape(PointF(event.x, event.y), PointF(event.x, event.y), toolStyle, shapeColor)
            shapes.add(pendingShape as RectangularShape)
            activeIndex = shapes.size - 1
            hasNewShape = true
        }
    }

    /**
     * Applies the event point to the shape for the current mode. In edit mode the chosen corner
     * moves; for example, rectangle (100,100)-(300,200) with anchor 1 and a touch at (50,80)
     * becomes start (50,80), end (300,200).
     */
    override fun onTouchUp(event: MotionEvent) {
        val x = event.x
        val y = event.y
        if (mode == editMode) {
            if (selectedIndex > -1 && selectedIndex < shapes.size && shapes.isNotEmpty()) {
                val currShape = shapes[selectedIndex]
                with(currShape.rectF) {
                    left = min(currShape.start.x, currShape.end.x)
                    right = max(currShape.start.x, currShape.end.x)
                    top = min(currShape.start.y, currShape.end.y)
                    bottom = max(currShape.start.y, currShape.end.y)
                }
                currShape.rectF.run {
                    when (anchorIndex) {
                        1 -> {
                            left = x
                            top = y
                        }
                        2 -> {
                            right = x
                            top = y
                        }
                        3 -> {
                            left = x
                            bottom = y
                        }
                        4 -> {
                            right = x
                            bottom = y
                        }
                    }
                }
                // start is rewritten as the top-left corner and end as the bottom-right. A corner
                // dragged past the opposite side leaves them reversed, which the min/max rebuild
                // in draw and onTouchStart handles.
                currShape.start.x = currShape.rectF.left
                currShape.start.y = currShape.rectF.top
                currShape.end.x = currShape.rectF.right
                currShape.end.y = currShape.rectF.bottom
                // Returning here stops an edit from falling through to the drag and draw branches.
                return
            }
        }
        // A drag rebuilds both corners from the offsets saved at touch start.
        if (mode == dragMode && selectedIndex > -1 && shapes.isNotEmpty()) {
            val currShape = shapes[selectedIndex]
            with(currShape) {
                start.x = x - leftOffset
                end.x = x + rightOffset
                start.y = y - topOffset
                end.y = y + bottomOffset
            }
        } else if (mode == drawMode) {
            // In draw mode only the end follows the finger; the start stays where the shape was
            // created.
            val endPoint = pendingShape?.end
            endPoint?.x = x
            endPoint?.y = y
        }
    }

    /**
     * Paints shapes in list order, so later shapes cover earlier ones, after rebuilding each rectF
     * from start and end.
     */
    override fun draw(canvas: Canvas) {
        shapes.forEachIndexed { index, currShape ->
            with(currShape) {
                rectF.left = min(start.x, end.x)
                rectF.right = max(start.x, end.x)
                rectF.top = min(start.y, end.y)
                rectF.bottom = max(start.y, end.y)
            }

            // A shape is drawn only if its end has non-zero x and y and at least one side exceeds
            // minShapeLength; with 20, a 25x5 shape is drawn but a 15x15 one is not.
            if (currShape.end.x != 0f && currShape.end.y != 0f
                    && (abs(currShape.end.x - currShape.start.x) > minShapeLength ||
                            abs(currShape.end.y - currShape.start.y) > minShapeLength)) {
                if (currShape.toolStyleType.usesSourceBitmap()) {
                    // The pixelate style uses the mosaic shader, and every other bitmap style uses
                    // the blur shader.
                    val blurPixelatePaint: Paint =
                            if (currShape.toolStyleType == ToolType.HIDE_RECTANGLE_PIXELATE) {
                                pixelateShaderPaint
                            } else {
                                blurShaderPaint
                            }
                    canvas.drawRect(currShape.rectF, blurPixelatePaint)
                    // Selection decoration appears only on the active shape and only while the
                    // tool is editable.
                    if (activeIndex == index && isEditable()) {
                        canvas.drawRect(currShape.rectF, outerOutlinePaint)
                        canvas.drawRect(currShape.rectF, innerOutlinePaint)
                        drawRectAnchors(canvas, currShape.rectF, anchorRadius, anchorPaint)
                        drawRectAnchors(canvas, currShape.rectF, anchorRadius, whitePaint)
                        drawMarker(canvas, currShape.rectF.left, currShape.rectF.top, settingsIcon,
                                whitePaint, Color.BLACK, anchorRadius, anchorIconOffset)
                        drawMarker(canvas, currShape.rectF.right, currShape.rectF.top, deleteIcon,
                                whitePaint, Color.BLACK, anchorRadius, anchorIconOffset)
                    }
                } else {
                    // Style types outside the three pairs get no paint.
                    val shapePaint: Paint? = when(currShape.toolStyleType) {
                        ToolType.SHAPE_RECTANGLE_FILL,
                        ToolType.SHAPE_ROUND_RECTANGLE_FILL -> {
                            fillPaint
                        }
                        ToolType.SHAPE_RECTANGLE_STROKE,
                        ToolType.SHAPE_ROUND_RECTANGLE_STROKE -> {
                            strokePaint
                        }
                        ToolType.SHAPE_RECTANGLE_DOTTED,
                        ToolType.SHAPE_ROUND_RECTANGLE_DOTTED -> {
                            dottedPaint
                        }
                        else -> {
                            null
                        }
                    }
                    // The shared paint takes this shape's color before drawing, since other shapes
                    // may have changed it.
                    shapePaint?.color = currShape.color
                    // The parent style chooses a plain or a rounded rectangle with 20 px corner
                    // radii; other parents draw nothing.
                    when(currShape.toolStyleType.parent) {
                        ToolType.SHAPE_RECTANGLE -> {
                            canvas.drawRect(currShape.rectF, shapePaint)
                        }
                        ToolType.SHAPE_ROUND_RECTANGLE -> {
                            canvas.drawRoundRect(currShape.rectF, 20f, 20f, shapePaint)
                        }
                        else -> {
                        }
                    }

                    if (activeIndex == index && isEditable()) {
                        // anchorColor comes from selectIfEqual on the shape color with white and
                        // black, and it colors both the anchor outlines and the markers.
                        val anchorColor = selectIfEqual(currShape.color, Color.WHITE, Color.BLACK)
                        anchorPaint.color = anchorColor
                        drawRectAnchors(canvas, currShape.rectF, anchorRadius, anchorPaint)
                        drawRectAnchors(canvas, currShape.rectF, anchorRadius, whitePaint)
                        drawMarker(canvas, currShape.rectF.left, currShape.rectF.top, settingsIcon,
                                whitePaint, anchorColor, anchorRadius, anchorIconOffset)
                        drawMarker(canvas, currShape.rectF.right, currShape.rectF.top, deleteIcon,
                                whitePaint, anchorColor, anchorRadius, anchorIconOffset)
                    }
                }
            }
        }
    }

    /**
     * Deactivates the current shape but keeps every shape.
     */
    override fun finish() {
        activeIndex = -1
    }

    /**
     * Applies to shapes created later and recolors the active shape, if any.
     */
    override fun setColor(newColor: Int) {
        color = newColor
        if (activeIndex > -1) {
            shapes[activeIndex].color = newColor
        }
    }

    /**
     * Turning editing off also deactivates the shape, which hides its anchors and markers.
     */
    override fun setEditable(editable: Boolean) {
        active = editable
        if (!active) {
            activeIndex = -1
        }
    }

    /**
     * Removes the active shape if the index is in range and deactivates it. count is read before
     * removal, so hasNewShape is cleared exactly when the last shape goes.
     */
    private fun removeActiveShape() {
        val count = shapes.size
        activeIndex.let {
            if (it >= 0 && shapes.size > it) {
                shapes.removeAt(it)
                activeIndex = -1
                if (count == 1) {
                    hasNewShape = false
                }
            }
        }
    }
}
