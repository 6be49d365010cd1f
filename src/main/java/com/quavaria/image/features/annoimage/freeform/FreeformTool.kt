/*
 * Keeps freehand annotation strokes on an AnnotateView as a list of paths, each with its own
 * colour and style, and draws them with paints that all instances share through the companion
 * object. Touch input runs through four methods. onTouchStart hit-tests existing shapes and their
 * anchors, onTouchMove starts a path, onTouchUp extends the path or moves a dragged shape, and
 * onTouchDown finishes or discards the path. touchState, selectedIndex and draggedIndex coordinate
 * these calls. At construction, some styles copy the underlying image and prepare work on a
 * computation thread: pixelate and blur shaders, text detection for highlighting, or an offscreen
 * pen layer that draw composites.
 */
package com.quavaria.image.features.annoimage.freeform

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v8.renderscript.Allocation
import android.support.v8.renderscript.Element
import android.support.v8.renderscript.RenderScript
import android.support.v8.renderscript.ScriptIntrinsicBlur
import android.util.SparseArray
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
import com.quavaria.image.core.intersectionPercent
import com.quavaria.image.core.selectIfEqual
import com.quavaria.image.core.usesSourceBitmap
import com.quavaria.image.features.annoimage.AnnotateTool
import com.quavaria.image.features.annoimage.AnnotateView
import com.quavaria.image.features.annoimage.SubToolAdapter
import com.quavaria.image.features.annoimage.ToolResources
import com.quavaria.image.features.annoimage.ToolType
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.text.Line
import com.google.android.gms.vision.text.TextBlock
import com.google.android.gms.vision.text.TextRecognizer
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import timber.log.Timber

/**
 * bitmapWidth and bitmapHeight size the offscreen pen layer, autoHighlight enables snapping
 * highlight strokes to detected text lines, and listener, when present, receives an event on every
 * style change.
 */
class FreeformTool(
        internal val mView: AnnotateView,
        toolStyleType: ToolType,
        private val bitmapWidth: Int,
        private val bitmapHeight: Int,
        private val autoHighlight: Boolean,
        private val listener: AnalyticsEventRelay?) : AnnotateTool {

    /**
     * These paints are shared by every FreeformTool, and each construction reconfigures them in
     * init. drawShape sets colour and alpha again for each shape before drawing, so those two
     * properties never carry over from one shape to the next.
     */
    companion object {
        private val normalPenPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val highlightFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val whitePenPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val pixelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val pixelatePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val blurPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val outerOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val innerOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val anchorPaint  = Paint(Paint.ANTI_ALIAS_FLAG)
        private val anchorOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    internal var stylePopup: PopupWindow? = null
    private var settingsIcon: VectorDrawableCompat? = null
    private var deleteIcon: VectorDrawableCompat? = null
    private var styleAdapter: SubToolAdapter? = null
    private var popupListView: ListView? = null
    private var styleObservable: Observable<Pair<ToolType, Int>>? = null
    private var popupView: View? = null
    /**
     * Stays null until createPenLayer runs on the computation thread; until then draw paints
     * straight onto the canvas it is given.
     */
    private var penBitmap: Bitmap? = null
    private var penCanvas: Canvas? = null
    private var textDetector: TextRecognizer? = null
    /**
     * Stays null when the recognizer is not operational, and addTextBlockPaths then leaves the
     * stroke unchanged.
     */
    private var textBlocks: SparseArray<TextBlock>? = null

    // 0 = idle, 1 = moving a shape, 2 = drawing a new path
    private var touchState: Int = 0
    /**
     * Last touch point: set in onTouchStart and advanced in onTouchUp, it serves as the quadratic
     * control point and as the end point of the closing lineTo in onTouchDown.
     */
    private var lastX: Float = 0.toFloat()
    private var lastY: Float = 0.toFloat()

    /**
     * Returned by hasAnnotations. It becomes true when a path starts and false when removal
     * empties the shape list.
     */
    private var drawing: Boolean = false
    private var editable: Boolean = false
    private val shapes: MutableList<FreeFormDrawPath> = ArrayList()
    private var penColor: Int = Color.parseColor("#FFF44336")
    private val bitmapPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var toolStyle: ToolType = toolStyleType
    /**
     * Index into shapes, with -1 meaning nothing is selected; it decides which shape gets outlines
     * and anchors and which one setColor and setToolStyle change.
     */
    private var selectedIndex: Int = -1
    private var draggedIndex: Int = -1
    private var dragMode: Int = -1

    private val subscriptions: CompositeSubscription = CompositeSubscription()
    private val context: Context = mView.context
    private val resources: Resources = mView.resources
    private val anchorRadius = resources.getDimension(R.dimen.anchor_shape_radius)
    private val penBrushSize = resources.getDimension(R.dimen.freeform_tool_default_brush_size)
    private val highlighterBrushSize = resources.getDimension(R.dimen.freeform_tool_default_highlighter_brush_size)
    private val glowBrushSize = resources.getDimension(R.dimen.freeform_tool_default_glow_brush_size)
    private val touchTolerance = resources.getDimension(R.dimen.freeform_tool_touch_tolerance)
    private val autoHighlightPadding = resources.getDimension(R.dimen.freeform_tool_auto_highlighter_padding)
    private val minimumShapeLength = resources.getDimension(R.dimen.minimum_shape_length_threshold)
    private val anchorIconOffset = resources.getDimension(R.dimen.anchor_icon_offset)
    private val touchThreshold = resources.getDimension(R.dimen.tool_touch_threshold)
    /**
     * Copy of the view's image, taken only for styles that need it; setupBlurShader overwrites its
     * pixels, and clear recycles it.
     */
    private var sourceBitmap: Bitmap? = null

    /**
     * sourceBitmap must be captured before subscribeToolObjects runs, because buildToolObservable
     * only schedules the pixelate, blur and text work when it is non-null.
     */
    init {
        // normal pen
        with(normalPenPaint) {
            isDither = true
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            color = penColor
            alpha = 255
            strokeCap = Paint.Cap.ROUND
            strokeWidth = penBrushSize
        }
        // highlight
        with(highlightPaint) {
            isDither = true
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            color = penColor
            alpha = 150
            strokeCap = Paint.Cap.SQUARE
            strokeWidth = highlighterBrushSize
        }

        with(highlightFillPaint) {
            isDither = true
            style = Paint.Style.FILL
            strokeCap = Paint.Cap.SQUARE
            color = penColor
            alpha = 150
            strokeWidth = highlighterBrushSize
        }

        // white pen
        with(whitePenPaint) {
            isDither = true
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            color = Color.WHITE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = penBrushSize
        }

        with(glowPaint) {
            alpha = 125
            color = penColor
            strokeWidth = glowBrushSize
            isDither = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            // The blur mask gives the soft halo; draw then strokes whitePenPaint over each glow
            // path to add a solid core.
            maskFilter = BlurMaskFilter(resources.getDimension(R.dimen.freeform_tool_glow_brush_blur_radius), BlurMaskFilter.Blur.NORMAL)
        }

        with(blurPaint) {
            isDither = true
            style = Paint.Style.STROKE
            strokeWidth = highlighterBrushSize
        }

        with(pixelatePaint) {
            isDither = true
            style = Paint.Style.STROKE
            strokeWidth = highlighterBrushSize
        }

        with(outerOutlinePaint) {
            isDither = true
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.rectangular_outer_outline_stroke_width)
        }

        with(innerOutlinePaint) {
            isDither = true
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.rectangular_inner_outline_stroke_width)
        }
        with(anchorPaint) {
            color = Color.WHITE
        }
        with(anchorOutlinePaint) {
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.anchor_outline_stroke_width)
        }

        setupPopup()

        if (needsSourceBitmap(toolStyle)) {
            sourceBitmap = mView.getBitmap()
        }

        subscribeToolObjects(toolStyle)
    }

    /**
     * The cast throws on a null argument. Only the style changes: the shaders, text blocks and pen
     * layer prepared at construction are not rebuilt.
     */
    internal fun setToolStyle(toolStyle: ToolType?) {
        this.toolStyle = toolStyle as ToolType
        listener?.send(AnalyticsEventFactory.toolStyleChanged(this.toolStyle))

        if (selectedIndex > -1 && !shapes.isEmpty()) {
            shapes[selectedIndex].toolStyle = this.toolStyle
        }
    }

    /**
     * drawing is cleared only when the list held exactly one shape before the removal.
     */
    private fun removeSelectedShape() {
        val numShapes = shapes.size
        if (selectedIndex >= 0 && numShapes > selectedIndex) {
            shapes.removeAt(selectedIndex)
            selectedIndex = -1
            if (numShapes == 1) {
                drawing = false
            }
        }
    }

    /**
     * ARGB_8888 keeps an alpha channel, so draw can erase the layer to transparent each frame and
     * composite only the strokes.
     */
    internal fun createPenLayer() {
        penBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
        penCanvas = Canvas(penBitmap)
    }

    /**
     * Runs on the computation thread. If isOperational is false, textBlocks stays null.
     */
    internal fun detectTextBlocks() {
        textDetector = TextRecognizer.Builder(context)
                .build()

        if (textDetector != null && textDetector?.isOperational!!) {
            val frame = Frame.Builder()
            frame.setBitmap(sourceBitmap)
            textBlocks = textDetector?.detect(frame.build())
        }
    }

    /**
     * Recycles the image copy, unsubscribes the popup listener and background work, and releases
     * the recognizer.
     */
    override fun clear() {
        sourceBitmap?.recycle()
        shapes.clear()
        subscriptions.clear()
        textDetector?.release()

        stylePopup = null
    }

    /**
     * The adapter starts empty; showPopup fills it with the variants of the tapped shape's style.
     * Each selection is handled on the main thread: it restyles the selected shape, closes the
     * popup and redraws. Icons are square and twice anchorRadius wide, so a radius of 12 gives 24
     * px icons.
     */
    fun setupPopup() {
        styleAdapter = SubToolAdapter(
                context, emptyList(), toolStyle)
        styleAdapter?.setSelectedColor(mView.getDarkMutedColor())

        val inflater = LayoutInflater.from(context)
        popupView = inflater.inflate(R.layout.layout_tool_style_popup_menu, null, false)
        popupListView = popupView?.findViewById(R.id.popup_list_view)
        popupListView?.adapter = styleAdapter

        val popupWidth = resources.getDimension(R.dimen.style_popup_width).toInt()
        stylePopup = PopupWindow(popupView, popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        // Listen for style selections from the popup
        styleObservable = styleAdapter?.getToolSelections()
        val styleSubscription = styleObservable?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { selection ->
                    setToolStyle(selection.first)
                    stylePopup?.dismiss()
                    mView.invalidate()
                }
        subscriptions.add(styleSubscription)

        val iconSize = (anchorRadius.toInt() * 2)
        settingsIcon = VectorDrawableCompat.create(mView.context.resources, R.drawable.ic_settings_black_24dp, null)
        deleteIcon = VectorDrawableCompat.create(mView.context.resources, R.drawable.ic_delete_annotation_black_24dp, null)
        settingsIcon?.setBounds(0, 0, iconSize, iconSize)
        deleteIcon?.setBounds(0, 0, iconSize, iconSize)
    }

    override fun isActive(): Boolean {
        return shapes.isNotEmpty()
    }

    /**
     * Errors are only logged and nothing waits for completion, so draw can run before a shader or
     * pen layer exists.
     */
    fun subscribeToolObjects(toolStyle: ToolType) {
        val disposable = buildToolObservable(toolStyle)
                .subscribeOn(Schedulers.computation())
                .subscribe(
                        {},
                        { t -> Timber.e(t) })

        subscriptions.add(disposable)
    }

    /**
     * In state 1 the dragged shape moves by the offset from the previous event. In state 2 a
     * quadratic segment is added only when either axis moved at least touchTolerance. With a
     * tolerance of 4, last (100,100) and event (103,110), dy is 10, so the control point is
     * (100,100) and the end is (101.5,105).
     */
    override fun onTouchUp(event: MotionEvent) {
        val x = event.x
        val y = event.y

        val dx = Math.abs(x - lastX)
        val dy = Math.abs(y - lastY)

        if (touchState == 1 &&
                draggedIndex > -1 &&
                draggedIndex < shapes.size && !shapes.isEmpty()) {
            // No drawing took place, finish any drags etc
            val shape = shapes[draggedIndex]
            val path = shape.path
            path.offset(x - lastX, y - lastY)

            lastX = x
            lastY = y
            return
        }

        if (touchState == 2) {
            val shapeCount = shapes.size

            // Smaller moves are dropped and lastX/lastY stay put, so the next event is measured
            // from the same point.
            if ((dx >= touchTolerance || dy >= touchTolerance) && shapeCount > 0) {
                val shape = shapes[shapeCount - 1]
                val path = shape.path
                path.quadTo(lastX, lastY, (x + lastX) / 2.0f, (y + lastY) / 2.0f)
                lastX = x
                lastY = y
            }
        }
    }

    /**
     * Applies the RenderScript intrinsic blur at its largest radius, 25, and copies the result
     * back into sourceBitmap, so the tool's image copy stays blurred afterwards. All RenderScript
     * objects are destroyed before the shader is built.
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

        blurPaint.shader = BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }

    /**
     * defer moves the work to subscription time on the computation thread. Arguments to just run
     * left to right, so pixelation samples the image before setupBlurShader overwrites it. Both
     * shaders are built for either hide style.
     */
    fun buildToolObservable(toolStyle: ToolType): Observable<Unit> {
        if ((toolStyle == ToolType.HIDE_FREEFORM_PIXELATE || toolStyle == ToolType.HIDE_FREEFORM_BLUR) &&
                sourceBitmap != null) {
            return Observable.defer { Observable.just(applyPixelateShader(), setupBlurShader()) }
        }
        if (toolStyle == ToolType.DRAW_HIGHLIGHT && sourceBitmap != null) {
            return Observable.defer { Observable.just(detectTextBlocks()) }
        }
        if (toolStyle.parent == ToolType.DRAW_PEN) {
            return Observable.defer { Observable.just(createPenLayer()) }
        }

        return Observable.empty<Unit>()
    }

    /**
     * sourceBitmap must be non-null, since the cast throws otherwise. Blocks are width/35 px, at
     * least 1: a 700-px-wide image gives 20-px blocks, and a 510-px height gives ceil(25.5) = 26
     * rows, with the last row running past the bottom edge.
     */
    fun applyPixelateShader() {
        val src = sourceBitmap as Bitmap
        val out = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.RGB_565)
        val canvas = Canvas(out)

        val blockSize = Math.max(1, src.width / 35).toDouble()
        val sourceHeight = src.height.toDouble()

        var y = 0
        val rowCount = Math.ceil(sourceHeight / blockSize)
        while (y < rowCount) {
            val top = y * blockSize
            var x = 0
            // Columns are rounded up like the rows, to cover the remainder lost to integer
            // division. For example, 36 × 28 = 1008 covers a width of 1000.
            while (x < Math.ceil(src.width / blockSize)) {
                val left = x * blockSize

                // Sample the colour at the centre of each block
                var sampleX = left + blockSize / 2
                var sampleY = top + blockSize / 2
                if (sampleX < 0) {
                    sampleX = 0.0
                }
                if (sampleY < 0) {
                    sampleY = 0.0
                }
                // Only partial edge blocks need this: in a 510-px-tall image the centre of the
                // last row falls at 510 and is clamped to 509.
                if (sampleX >= src.width) {
                    sampleX = src.width - 1.0
                }
                if (sampleY >= src.height) {
                    sampleY = src.height - 1.0
                }
                pixelPaint.color = src.getPixel(sampleX.toInt(), sampleY.toInt())

                canvas.drawRect(left.toFloat(), top.toFloat(),
                        (left + blockSize).toFloat(), (top + blockSize).toFloat(),
                        pixelPaint)
                x++
            }
            y++
        }
        pixelatePaint.shader = BitmapShader(out, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }

    /**
     * drawShape and onTouchStart pad the path bounds by half this width; unknown styles return 0
     * and so add no padding.
     */
    private fun getStrokeWidth(shape: FreeFormDrawPath): Float {
        return when (shape.toolStyle) {
            ToolType.DRAW_PEN_NORMAL -> penBrushSize
            ToolType.DRAW_PEN_GLOW -> glowBrushSize
            ToolType.DRAW_HIGHLIGHT -> {
                if (shape.isRect)
                    autoHighlightPadding
                else
                    highlighterBrushSize
            }
            ToolType.HIDE_FREEFORM_PIXELATE, ToolType.HIDE_FREEFORM_BLUR -> highlighterBrushSize
            else -> 0f
        }
    }

    /**
     * The current tool style, not each shape's style, decides whether everything goes through the
     * pen layer, which is erased and then redrawn on every frame.
     */
    override fun draw(canvas: Canvas) {
        var targetCanvas = canvas

        if (toolStyle.parent == ToolType.DRAW_PEN) {
            if (penBitmap != null && penCanvas != null) {
                penBitmap?.eraseColor(Color.TRANSPARENT)
                targetCanvas = penCanvas ?: canvas
            }
        }

        var i = 0
        for (shape in shapes) {
            // Draw the shapes we have created
            if (shape.toolStyle != ToolType.DRAW_PEN_GLOW || (penBitmap != null && penCanvas != null)) {
                drawShape(targetCanvas, shape, i)
            }

            // Draw the white core of glow paths
            if (shape.toolStyle == ToolType.DRAW_PEN_GLOW) {
                targetCanvas.drawPath(shape.path, whitePenPaint)
            }

            i++
        }

        // Draw the pen layer
        if (toolStyle.parent == ToolType.DRAW_PEN && penBitmap != null && penCanvas != null) {
            canvas.drawBitmap(penBitmap!!, 0f, 0f, bitmapPaint)
        }
    }

    /**
     * Needed because setting paint.color in drawShape also replaces the alpha; these values match
     * the ones set in init.
     */
    private fun getAlpha(toolStyle: ToolType): Int {
        return when (toolStyle) {
            ToolType.DRAW_PEN_GLOW -> 125
            ToolType.DRAW_HIGHLIGHT -> 150
            else -> 255
        }
    }

    /**
     * Every call outside states 1 and 3, including state 2, appends a fresh path at the event
     * point and selects it; the new shape takes the current penColor and toolStyle.
     */
    override fun onTouchMove(event: MotionEvent) {
        if (touchState != 1 && touchState != 3) {
            touchState = 2

            val path = Path()
            path.reset()

            shapes.add(FreeFormDrawPath(penColor, path, toolStyle))
            selectedIndex = shapes.size - 1
            path.moveTo(event.x, event.y)
            drawing = true
        }
    }

    override fun getToolType(): Int {
        return shapes.size
    }

    private fun needsSourceBitmap(toolStyle: ToolType): Boolean {
        return toolStyle.usesSourceBitmap() || toolStyle == ToolType.DRAW_HIGHLIGHT
    }

    /**
     * Draws nothing unless the path bounds reach minimumShapeLength on at least one axis: with a
     * minimum of 10, bounds of 3×40 are drawn and 3×8 are skipped. Outlines and anchors appear
     * only for the selected shape, while editable and in state 0 or 1.
     */
    private fun drawShape(canvas: Canvas, shape: FreeFormDrawPath, index: Int) {
        val paint = getPaintFor(shape)

        val bounds = RectF()
        shape.path.computeBounds(bounds, true)

        val strokeOffset = getStrokeWidth(shape) / 2
        val left = bounds.left - strokeOffset
        val top = bounds.top - strokeOffset
        val right = bounds.right + strokeOffset
        val bottom = bounds.bottom + strokeOffset

        // Only draw the shape if it's over a certain size
        if (bounds.width() < minimumShapeLength && bounds.height() < minimumShapeLength) {
            return
        }

        // Colour must come before alpha, because setting the colour resets the alpha.
        paint.color = shape.color
        paint.alpha = getAlpha(shape.toolStyle)
        canvas.drawPath(shape.path, paint)

        if (selectedIndex != index || !editable) {
            return
        }

        if (touchState == 0 || touchState == 1) {
            canvas.drawRect(left, top, right, bottom, outerOutlinePaint)
            canvas.drawRect(left, top, right, bottom, innerOutlinePaint)

            // Shapes that reuse the source image get black; for the others, the colour comes from
            // selectIfEqual, given the shape colour, white and black.
            val contrastColor = if (shape.toolStyle.usesSourceBitmap()) {
                Color.BLACK
            } else {
                selectIfEqual(shape.color, Color.WHITE, Color.BLACK)
            }

            drawMarker(canvas, right, top,
                    deleteIcon, anchorPaint, contrastColor, anchorRadius, anchorIconOffset)

            // Highlight shapes get no settings anchor, which matches onTouchStart ignoring that
            // anchor for them.
            if (shape.toolStyle != ToolType.DRAW_HIGHLIGHT) {
                canvas.drawCircle(left, top, anchorRadius, anchorOutlinePaint)
                canvas.drawCircle(left, top, anchorRadius, anchorPaint)
                drawMarker(canvas, left, top,
                        settingsIcon, anchorPaint, contrastColor, anchorRadius, anchorIconOffset)
            }
        }
    }

    override fun finish() {
        selectedIndex = -1
    }

    /**
     * The search box is the stroke bounds grown by half the highlighter width. On the first text
     * line scoring above 70, the freehand path is reset and isRect is set, so filled paint and
     * padding width apply. Each matching line then adds a rectangle padded by
     * autoHighlightPadding. With no match the stroke stays unchanged.
     */
    private fun addTextBlockPaths(shape: FreeFormDrawPath, bounds: RectF) {
        if (shape.toolStyle != ToolType.DRAW_HIGHLIGHT) {
            return
        }

        val searchBox = RectF(bounds)
        val threshold = highlighterBrushSize / 2

        searchBox.left -=  threshold
        searchBox.right +=  threshold
        searchBox.top -=  threshold
        searchBox.bottom +=  threshold

        if (textBlocks != null) {
            var count = 0

            textBlocks?.let {
                for (i in 0 until it.size()) {
                    val block = it.valueAt(i)
                    if (block == null || block.value == null) {
                        continue
                    }
                    val lines = block.components

                    lines?.let {
                        for (lineIndex in 0 until it.size) {
                            val line = lines[lineIndex] as Line

                            val pctIntersect = line.boundingBox.intersectionPercent(Rect().also { searchBox.round(it) })
                            if (pctIntersect > 70) {
                                if (count == 0) {
                                    shape.path?.reset()
                                    shape.isRect = true
                                }

                                count++
                                val area = line.boundingBox
                                shape.path?.addRect(RectF(area.left - autoHighlightPadding,
                                        area.top - autoHighlightPadding,
                                        area.right + autoHighlightPadding,
                                        area.bottom + autoHighlightPadding), Path.Direction.CW)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun getPaintFor(freeFormDrawPath: FreeFormDrawPath): Paint {
        return when (freeFormDrawPath.toolStyle) {
            ToolType.DRAW_PEN_NORMAL -> normalPenPaint
            ToolType.DRAW_PEN_GLOW -> glowPaint
            ToolType.DRAW_HIGHLIGHT -> {
                if (freeFormDrawPath.isRect)
                    highlightFillPaint
                else
                    highlightPaint
            }
            ToolType.HIDE_FREEFORM_BLUR -> return blurPaint
            ToolType.HIDE_FREEFORM_PIXELATE -> return pixelatePaint
            else -> normalPenPaint
        }
    }

    /**
     * Shapes are tested from last to first, so the shape drawn on top wins. A shape's settings
     * anchor is tested first, then its delete anchor, then its body. An anchor hits within
     * anchorRadius + touchThreshold, e.g. 12 + 8 = 20 px.
     */
    override fun onTouchStart(event: MotionEvent, context: Context): Boolean {
        val x = event.x
        val y = event.y
        lastX = event.x
        lastY = event.y

        // Check if any of the shapes are being hit
        for ((reversedIndex, shape) in shapes.reversed().withIndex()) {
            // Maps back to the original order: with 5 shapes, reversedIndex 0 is shapeIndex 4.
            val shapeIndex = shapes.size - 1 - reversedIndex
            val strokeOffset = getStrokeWidth(shape) / 2

            val bounds = RectF()
            shape.path.computeBounds(bounds, true)

            val left = bounds.left - strokeOffset
            val top = bounds.top - strokeOffset
            val right = bounds.right + strokeOffset
            val bottom = bounds.bottom + strokeOffset
            val toolStyle = shape.toolStyle

            val touch = PointF(x, y)

            val topLeftCircle = PointF(left,  top - anchorIconOffset)
            val topRightCircle = PointF(right,  top - anchorIconOffset)

            val topLeftDistance = distanceBetween(topLeftCircle, touch)
            val topRightDistance = distanceBetween(topRightCircle, touch)

            // Check if we just hit the settings anchor
            if (topLeftDistance < anchorRadius + touchThreshold &&
                    toolStyle != ToolType.DRAW_HIGHLIGHT) {
                touchState = 0
                draggedIndex = shapeIndex
                selectedIndex = draggedIndex
                dragMode = 5

                val styleVariants = ToolResources.getStyleVariants(toolStyle.parent)
                showPopup(
                        left.toInt(),
                        top.toInt() - anchorIconOffset.toInt(),
                        styleVariants,
                        toolStyle)
                return true
            }

            // Check if we just hit the delete anchor
            if (topRightDistance < anchorRadius + touchThreshold && shapeIndex == selectedIndex) {
                touchState = 0
                selectedIndex = shapeIndex
                draggedIndex = -1
                removeSelectedShape()
                return true
            }

            // Check if we just hit a shape
            if (x > left && x < right && y > top && y < bottom) {
                touchState = 1
                selectedIndex = shapeIndex
                draggedIndex = shapeIndex
                return true
            }
        }

        return false
    }

    /**
     * Finishes a path in state 2. It closes the path with a line to the last point, then discards
     * it when both bounds fall under minimumShapeLength, or else snaps it to text when
     * auto-highlighting. A drag ends by clearing draggedIndex and dragMode. touchState always
     * returns to 0.
     */
    override fun onTouchDown(event: MotionEvent) {
        if (!shapes.isEmpty() && touchState == 2) {
            val shape = shapes.last()
            val path = shape.path
            path.lineTo(lastX, lastY)

            // compute bounding rect
            val bounds = RectF()
            path.computeBounds(bounds, true)

            // Shapes smaller than minimumShapeLength in both dimensions are removed
            if (bounds.width() < minimumShapeLength && bounds.height() < minimumShapeLength) {
                shapes.removeAt(shapes.lastIndex)
                selectedIndex = -1
                if (shapes.isEmpty()) drawing = false
            }
            else if (shape.toolStyle == ToolType.DRAW_HIGHLIGHT && autoHighlight) {
                addTextBlockPaths(shape, bounds)
            }
        } else if (touchState == 1 || touchState == 3) {
            draggedIndex = -1
            dragMode = -1
        }

        touchState = 0
    }

    /**
     * Adds the pair from getViewCoordinates to turn view offsets into window offsets. If the
     * anchor y plus the measured popup height exceeds the view height, the popup moves up by its
     * own height: with a 1000-px view, y 900 and a 300-px popup, offsetY drops by 300.
     */
    fun showPopup(pixelOffsetX: Int, pixelOffsetY: Int,
                  iconIds: List<Pair<ToolType, Int>>,
                  toolStyleType: ToolType) {
        styleAdapter?.setIcons(iconIds)
        styleAdapter?.setSelectedTool(toolStyleType)

        styleAdapter?.notifyDataSetChanged()

        var offsetY = pixelOffsetY + mView.getViewCoordinates().second
        popupView?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.makeMeasureSpec(mView.height, View.MeasureSpec.AT_MOST))
        val popupPxHeight = popupView?.measuredHeight as Int

        // If there is no room at the top, display it at the bottom
        if (pixelOffsetY + popupPxHeight > mView.height) {
            offsetY -= popupPxHeight
        }

        val offsetX = pixelOffsetX + mView.getViewCoordinates().first
        stylePopup?.showAtLocation(mView, Gravity.NO_GRAVITY, offsetX, offsetY)
    }

    /**
     * The new colour applies to later shapes and also recolours the selected shape.
     */
    override fun setColor(color: Int) {
        this.penColor = color

        if (!shapes.isEmpty() && selectedIndex > -1 && selectedIndex < shapes.size) {
            shapes[selectedIndex].color = color
        }
    }

    /**
     * Reads the drawing flag rather than the shape list.
     */
    fun hasAnnotations(): Boolean {
        return drawing
    }

    /**
     * Turning editing off also drops the selection, so no outlines or anchors are drawn.
     */
    override fun setEditable(editable: Boolean) {
        this.editable = editable

        if (!editable) {
            selectedIndex = -1
        }
    }
}
