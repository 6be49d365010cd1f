/*
 * Lets the user draw, move, resize and delete rectangles over an image, and shows them as clear
 * windows cut into a darkened overlay. Each gesture runs in three stages. onTouchStart hit-tests
 * existing shapes and picks a mode. onTouchMove and onTouchUp then create or reshape a shape from
 * the pointer position, and onTouchDown checks the result and resets the mode. mode, activeIndex,
 * resizeEdge and the drag offsets carry state between these stages, so the calls must come in that
 * order. draw rebuilds the whole overlay from the shapes list on every call, and adds handles and
 * a delete marker only on the selected shape while editing is enabled.
 */
package com.quavaria.image.features.annoimage.showcase

import android.support.graphics.drawable.VectorDrawableCompat
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.view.MotionEvent
import com.quavaria.image.R
import com.quavaria.image.core.distanceBetween
import com.quavaria.image.core.drawMarker
import com.quavaria.image.core.isInBoundingRatio
import com.quavaria.image.features.annoimage.AnnotateTool
import com.quavaria.image.features.annoimage.AnnotateView
import com.quavaria.image.features.annoimage.rectangle.RectangularShape
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class RectangleTool(mView: AnnotateView, width: Int, height: Int) :
    AnnotateTool {

    // Modes.
    private var MODE_NONE = 0

    private val MODE_MOVE = 1

    private val MODE_CREATE = 2

    private val MODE_RESIZE = 3

    /**
     * Set by onTouchStart or onTouchMove and reset to MODE_NONE by onTouchDown; onTouchUp reads it
     * to choose between resizing, moving or stretching a shape.
     */
    private var mode = MODE_NONE

    // Elements.
    private var offsetLeft = 0F

    /**
     * Together with offsetLeft, these hold the distances from the touch point to each edge,
     * recorded in onTouchStart so a drag keeps the shape's size and where it was gripped.
     */
    private var offsetTop = 0F

    private var offsetRight = 0F

    private var offsetBottom = 0F

    /**
     * The shape being drawn; it is also stored in shapes, so stretching its end in onTouchUp
     * changes the listed shape directly.
     */
    private var pendingShape: RectangularShape? = null

    /**
     * Returned by isActive; set when a shape is created and cleared once the list becomes empty.
     */
    private var shapesAdded = false
    
    private var handlesVisible = false

    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val eraserPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val handleFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val anchorOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val rectOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Style.
    private var color: Int = Color.parseColor("#FFF44336")

    // Handles.
    private var activeIndex = -1

    /**
     * Index into shapes of the shape that shows handles, or -1 for none; activeIndex is the shape
     * being moved or resized in the current gesture.
     */
    private var selectedIndex = -1

    // Corner the user touched down on.
    private var resizeEdge = -1

    private val anchorRadius: Float

    private val anchorIconOffset: Float

    /**
     * Added to anchorRadius to give the hit radius for corner handles and the delete marker.
     */
    private val touchThreshold: Float

    private val minShapeLength: Float

    private val shapes = mutableListOf<RectangularShape>()

    private val resources: Resources = mView.resources

    /**
     * Fixed at the size passed to the constructor; shapes are painted here first and the result is
     * copied onto the view canvas in draw.
     */
    private val overlayBitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    private val overlayCanvas: Canvas = Canvas(overlayBitmap)

    /**
     * create can return null, so every use of the icon is null-safe.
     */
    private val deleteIcon = VectorDrawableCompat.create(mView.context.resources, R.drawable.ic_delete_annotation_black_24dp, null)


    init {
        with(resources) {
            anchorRadius = getDimension(R.dimen.anchor_shape_radius)

            anchorIconOffset = getDimension(R.dimen.anchor_icon_offset)

            touchThreshold = getDimension(R.dimen.tool_touch_threshold)

            minShapeLength = getDimension(R.dimen.min_shape_length_threshold)
        }

        bitmapPaint.isDither = true

        eraserPaint.color = Color.TRANSPARENT

        // SRC_OUT with a fully transparent source writes transparent pixels wherever it draws, so
        // rectangles painted with this paint punch holes in the dark layer.
        eraserPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)

        handleFillPaint.color = Color.WHITE

        anchorOutlinePaint.color = Color.BLACK

        anchorOutlinePaint.style = Paint.Style.STROKE

        anchorOutlinePaint.strokeWidth = resources.getDimension(R.dimen.anchor_outline_stroke_width)

        rectOutlinePaint.color = Color.WHITE

        rectOutlinePaint.style = Paint.Style.STROKE

        rectOutlinePaint.strokeWidth = resources.getDimension(R.dimen.rectangular_outer_outline_stroke_width)


        // Sizes the icon to a square of side twice anchorRadius, truncated to whole pixels; a
        // radius of 12.7 gives 24 by 24.
        anchorRadius.toInt().run {
            deleteIcon?.setBounds(0, 0, this * 2, this * 2)
        }
    }

    private fun removeSelectedShape() {
        val availableShapes = shapes.size

        val currentSelected = selectedIndex

        // An out-of-range index, including -1 for no selection, leaves the list untouched.
        if (currentSelected < 0 || availableShapes <= currentSelected) return

        // Remove shape.
        shapes.removeAt(currentSelected)

        // availableShapes was counted before the removal, so a count of 1 means the list is now
        // empty.
        selectedIndex = -1

        // No shapes left.
        if (availableShapes == 1) shapesAdded = false
    }

    override fun draw(canvas: Canvas) {
        // Starts from a blank bitmap so moved or deleted shapes leave no trace.
        overlayBitmap.eraseColor(Color.TRANSPARENT)

        var overlayCanvasPrepared = false

        shapes.forEachIndexed { index, shape ->
            val shapeWidth = abs(shape.end.x - shape.start.x)

            val shapeHeight = abs(shape.end.y - shape.start.y)

            // Skips shapes with an end coordinate of exactly 0 and those that isInBoundingRatio
            // flags against minShapeLength, such as a shape just started at a single point.
            if (shape.end.x == 0F || shape.end.y == 0F || isInBoundingRatio(shapeWidth, shapeHeight, minShapeLength)) return@forEachIndexed


            // Darkens the overlay only once and only if at least one shape qualifies; with none,
            // the overlay stays fully transparent.
            if (!overlayCanvasPrepared) {
                overlayCanvasPrepared = true

                overlayCanvas.drawColor(0x99000000.toInt())
            }

            val shapeLeft = min(shape.start.x, shape.end.x)

            val shapeRight = max(shape.start.x, shape.end.x)

            val shapeTop = min(shape.start.y, shape.end.y)

            val shapeBottom = max(shape.start.y, shape.end.y)

            // Clears this rectangle out of the dark layer so the image shows through.
            overlayCanvas.drawRect(shapeLeft, shapeTop, shapeRight, shapeBottom, eraserPaint)

            // The handles are painted twice, first filled white and then outlined in black on top.
            if (selectedIndex == index && areHandlesVisible()) {
                overlayCanvas.drawRect(shapeLeft, shapeTop, shapeRight, shapeBottom, rectOutlinePaint)

                drawHandles(overlayCanvas, shapeLeft, shapeRight, shapeTop, shapeBottom, handleFillPaint)

                drawHandles(overlayCanvas, shapeLeft, shapeRight, shapeTop, shapeBottom, anchorOutlinePaint)

                // The marker is anchored at the top-right corner; onTouchStart looks for taps
                // anchorIconOffset above that corner.
                drawMarker(overlayCanvas, shapeRight, shapeTop, deleteIcon, handleFillPaint, shape.color, anchorRadius, anchorIconOffset)
            }
        }

        canvas.drawBitmap(overlayBitmap, 0F, 0F, bitmapPaint)
    }

    /**
     * Unless a move or resize is under way, each call starts a new zero-size shape at the touch
     * point, appends it and selects it.
     */
    override fun onTouchMove(event: MotionEvent) {
        if (mode == MODE_MOVE || mode == MODE_RESIZE) return

        mode = MODE_CREATE

        val x = event.x

        val y = event.y

        pendingShape = null

        pendingShape = RectangularShape(PointF(x, y), PointF(x, y), color = Color.BLACK)

        shapes.add(pendingShape as RectangularShape)

        selectedIndex = shapes.size - 1

        shapesAdded = true
    }

    /**
     * Moves or resizes the active shape, or stretches the shape being drawn.
     */
    override fun onTouchUp(event: MotionEvent) {
        // Get current touch location.
        val x = event.x

        val y = event.y

        // Edit an existing shape.
        if (activeIndex > -1 && activeIndex < shapes.size && shapes.isNotEmpty()) {
            // activeIndex is set only by a hit in onTouchStart, so editing an existing shape takes
            // priority over stretching a pending one.
            val shape = shapes[activeIndex]

            if (mode == MODE_RESIZE) {
                // Only the corner named by resizeEdge follows the pointer. For start (10,20), end
                // (110,80), edge 2 and touch (150,5), the shape becomes start (10,5) and end
                // (150,80). Writing back as start and end puts the top-left corner in start.
                var left = min(shape.start.x, shape.end.x)

                var right = max(shape.start.x, shape.end.x)

                var top = min(shape.start.y, shape.end.y)

                var bottom = max(shape.start.y, shape.end.y)

                // Resize shape.
                when (resizeEdge) {
                    // Move top left corner.
                    1 -> {
                        left = x
                        top = y
                    }

                    // Move top right corner.
                    2 -> {

                        right = x
                        top = y

                    }

                    // Move bottom left corner.
                    3 -> {

                        left = x
                        bottom = y

                    }

                    // Move bottom right corner.
                    4 -> {
                        right = x

                        bottom = y

                    }
                }

                // Commit shape changes.
                shape.start.x = left

                shape.start.y = top

                shape.end.x = right

                shape.end.y = bottom
            }

            // User dragging a shape around.
            else if (mode == MODE_MOVE) {

                // Keeps the recorded offsets: a shape spanning 10..110 by 20..80 gripped at
                // (40,50) and dragged to (60,60) becomes 30..130 by 30..90.
                shape.start.x = x - offsetLeft

                shape.end.x = x + offsetRight

                shape.start.y = y - offsetTop

                shape.end.y = y + offsetBottom

            }
        }

        // User is drawing new shape.
        else if (mode == MODE_CREATE) pendingShape?.end?.set(x, y)
    }


    /**
     * Removes every shape and the selection; the tool reports inactive until a new shape is drawn.
     */
    override fun clear() {
        shapes.clear()
        selectedIndex = -1
        shapesAdded = false
    }

    fun areHandlesVisible() = handlesVisible

    /**
     * Drops the selection so draw shows no handles.
     */
    override fun finish() {
        selectedIndex = -1
    }

    private fun drawHandles(canvas: Canvas?, left: Float, right: Float, top: Float, bottom: Float, paint: Paint) {
        // Left corner.
        canvas?.drawCircle(left, top, anchorRadius, paint)

        // Right corner.
        canvas?.drawCircle(right, top, anchorRadius, paint)

        // Left lower corner.
        canvas?.drawCircle(left, bottom, anchorRadius, paint)

        // Right lower corner.
        canvas?.drawCircle(right, bottom, anchorRadius, paint)
    }

    /**
     * Returns the number of stored shapes.
     */
    override fun getToolType() = shapes.size

    /**
     * Returns true when the touch lands on a shape's corner, its delete marker or its interior,
     * and sets the mode and indexes that the later touch calls use.
     */
    override fun onTouchStart(event: MotionEvent, context: Context): Boolean {

        // Get current touch coordinates.
        val x = event.x

        val y = event.y

        // Used for checking circle click constraints.
        val touch = PointF(x, y)

        // Walks from last to first so the most recently added shape wins where shapes overlap;
        // currIdx maps the reversed position back to the real list index.
        shapes.reversed().forEachIndexed { counter, shape ->
            // Get shape values.
            val left = min(shape.start.x, shape.end.x)

            val right = max(shape.start.x, shape.end.x)

            val top = min(shape.start.y, shape.end.y)

            val bottom = max(shape.start.y, shape.end.y)

            // Get list index.
            val currIdx = shapes.size - 1 - counter

            // Left top corner.
            distanceBetween(PointF(left, top), touch).run {
                // A corner counts as hit within anchorRadius + touchThreshold; corners are tested
                // before the interior, so a touch near a corner but inside the rectangle resizes
                // rather than moves.
                if (this < anchorRadius + touchThreshold) {
                    mode = MODE_RESIZE

                    activeIndex = currIdx

                    selectedIndex = currIdx // We should keep selection on resizes.

                    resizeEdge = 1

                    return true
                }
            }

            distanceBetween(PointF(right, top), touch).run {
                if (this < anchorRadius + touchThreshold) {
                    mode = MODE_RESIZE

                    activeIndex = currIdx

                    selectedIndex = currIdx // We should keep selection on resizes.

                    resizeEdge = 2

                    return true
                }
            }

            distanceBetween(PointF(left, bottom), touch).run {
                if (this < anchorRadius + touchThreshold) {
                    mode = MODE_RESIZE

                    activeIndex = currIdx

                    selectedIndex = currIdx // We should keep selection on resizes.

                    resizeEdge = 3

                    return true
                }
            }

            distanceBetween(PointF(right, bottom), touch).run {
                if (this < anchorRadius + touchThreshold) {
                    mode = MODE_RESIZE

                    activeIndex = currIdx

                    selectedIndex = currIdx // We should keep selection on resizes.

                    resizeEdge = 4

                    return true
                }
            }

            // Delete icon above the right top corner.
            distanceBetween(PointF(right, top - anchorIconOffset), touch).run {
                // Only the selected shape's marker responds. mode becomes MODE_RESIZE with
                // activeIndex -1, so onTouchUp and onTouchDown change no shape before the mode
                // resets.
                if (this < anchorRadius + touchThreshold && currIdx == selectedIndex) {
                    mode = MODE_RESIZE

                    selectedIndex = currIdx // Select the shape so it gets removed.

                    activeIndex = -1

                    removeSelectedShape()

                    return true
                }
            }

            // Check if user is inside a shape.
            if (x > left && x < right) {
                // The comparisons are strict, so a touch exactly on an edge does not start a move.
                if (y > top && y < bottom) {
                    mode = MODE_MOVE

                    activeIndex = currIdx

                    // For a shape spanning 10..110 by 20..80 touched at (40,50), the offsets are
                    // 30 left, 70 right, 30 top and 30 bottom.
                    offsetLeft = abs(x - left)

                    offsetRight = abs(right - x)

                    offsetTop = abs(y - top)

                    offsetBottom = abs(bottom - y)

                    // Set for areHandlesVisible check.
                    selectedIndex = currIdx

                    return true
                }
            }
        }

        // No shape was hit, so the mode is left as it was.
        return false
    }

    /**
     * Ends the gesture: a new shape is either discarded or given a minimum extent, a resized shape
     * is given a minimum extent, and the mode goes back to MODE_NONE.
     */
    override fun onTouchDown(event: MotionEvent) {
        // User is drawing new shape.
        if (mode == MODE_CREATE) {
            if (shapes.isNotEmpty()) {
                // The last shape is the one appended by onTouchMove during this gesture.
                val shape = shapes.last()

                val shapeWidth = abs(shape.end.x - shape.start.x)

                val shapeHeight = abs(shape.end.y - shape.start.y)

                // Remove pending shape, since user doesn't want add it.
                if (isInBoundingRatio(shapeWidth, shapeHeight, minShapeLength)) {
                    // A shape that isInBoundingRatio flags as too small is dropped and the
                    // selection cleared.
                    shapes.removeAt(shapes.size - 1)

                    selectedIndex = -1

                    if (shapes.isEmpty()) shapesAdded = false
                }

                // Avoid empty but large rectangles/squares.
                else enforceMinLength(shape)
            }
        }

        // User finished dragging a edge.
        else if (mode == MODE_RESIZE) {
            if (shapes.isNotEmpty() && activeIndex > -1 && activeIndex < shapes.size) {
                val shape = shapes[activeIndex]

                // Avoid empty but large rectangles/squares.
                enforceMinLength(shape)
            }
        }

        // Reset mode.
        if (mode == MODE_MOVE || mode == MODE_RESIZE) {
            // Clears the gesture state so the next onTouchUp does not edit a shape.
            activeIndex = -1

            resizeEdge = -1
        }

        mode = MODE_NONE
    }

    /**
     * Widens a zero-width shape leftwards by minShapeLength, otherwise heightens a zero-height one
     * upwards; a line from (50,10) to (50,90) with a length of 20 becomes (30,10) to (50,90). Only
     * one axis changes per call.
     */
    private fun enforceMinLength(shape: RectangularShape) {
        if (abs(shape.end.x - shape.start.x) == 0F) shape.start.x -= minShapeLength
        else if (abs(shape.end.y - shape.start.y) == 0F) shape.start.y -= minShapeLength
    }

    /**
     * Stores the tool color.
     *
     * @param color ARGB.
     */
    override fun setColor(color: Int) {
        this.color = color
    }

    /**
     * True once any shape has been created and while the list is not empty.
     */
    override fun isActive() = shapesAdded

    /**
     * Disabling editing also clears the selection, so no handles or marker remain visible.
     */
    override fun setEditable(editable: Boolean) {
        handlesVisible = editable

        if (!editable) selectedIndex = -1
    }
}
