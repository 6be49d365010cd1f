/*
 * Lets the user place circles on an annotation view and draws them as clear holes cut into a
 * dimmed overlay, with handles and a delete marker on the selected circle. The touch callbacks
 * drive a small state machine held in mode. onTouchStart hit-tests existing circles and picks
 * resize, move or delete. onTouchMove starts a new circle when no move or resize is under way, and
 * onTouchUp applies the touch point to whichever circle the mode targets. onTouchDown drops an
 * undersized new circle and returns to idle, while draw reads the shared shapes and selectedIndex
 * to paint a private bitmap and copy it onto the view's canvas.
 */
package com.quavaria.image.features.annoimage.showcase

import android.support.graphics.drawable.VectorDrawableCompat
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Bitmap.Config
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.Style
import android.graphics.PointF
import android.graphics.PorterDuff.Mode
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.MotionEvent
import com.quavaria.image.R
import com.quavaria.image.core.distanceBetween
import com.quavaria.image.core.drawMarker
import com.quavaria.image.core.isInBoundingRatio
import com.quavaria.image.core.makeBoundingBox
import com.quavaria.image.features.annoimage.AnnotateTool
import com.quavaria.image.features.annoimage.AnnotateView
import com.quavaria.image.features.annoimage.circle.CircularShape
import com.quavaria.image.features.annoimage.drawAnchorCircles
import com.quavaria.image.features.annoimage.fitCircleToRange
import kotlin.math.abs

class CircleShowcaseTool(mView: AnnotateView, width: Int, height: Int) : AnnotateTool {
    private val tag = "CircleShowcaseTool"
    private var currentShape: CircularShape? = null
    private var deleteIcon: VectorDrawableCompat?
    private var mode: Int
    /**
     * The four modes are plain integers set in init: modeNone 0 while a new circle is being drawn,
     * modeMove 1, modeIdle 2 and modeResize 3. mode starts at modeIdle.
     */
    private val modeMove: Int
    private val modeResize: Int
    private var modeNone: Int
    private val modeIdle: Int
    private var circleDrawable: ShapeDrawable
    private val shapePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val anchorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val anchorStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outerOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val innerOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var shapes = mutableListOf<CircularShape>()
    /**
     * Index into shapes of the circle being moved or resized, or -1 when none. The onTouchUp
     * branches check it against the list bounds before use.
     */
    private var hoverIndex: Int
    /**
     * Index of the circle whose outline, anchors and delete marker draw shows, or -1 when none.
     */
    private var selectedIndex: Int
    // 1 = top-left, 2 = top-right, 3 = bottom-left, 4 = bottom-right corner
    private var anchorIndex: Int
    private val resources: Resources
    /**
     * Serves both as the drawn radius of the corner anchors and as the base of every hit distance
     * in onTouchStart.
     */
    private val anchorRadius: Float
    private val anchorIconOffset: Float
    private val touchThreshold: Float
    private val minShapeLength: Float
    /**
     * Offscreen layer the overlay is built in, sized by the constructor's width and height, so it
     * bounds the area the overlay can cover.
     */
    private var bitmap: Bitmap?
    private var canvas: Canvas?
    private var hasPendingEdit = false
    private var editable = false
    /**
     * Vector from the touch point to the circle's centre, recorded when a move starts, so the
     * circle keeps its grip point instead of jumping its centre under the finger.
     */
    private var offsetX = 0f
    private var offsetY = 0f

    init {
        mode = 2
        modeIdle = 2
        modeMove = 1
        modeResize = 3
        modeNone = 0
        hoverIndex = -1
        selectedIndex = -1
        anchorIndex = -1

        circleDrawable = ShapeDrawable(OvalShape())
        resources = mView.resources
        anchorRadius = resources.getDimension(R.dimen.anchor_shape_radius)
        anchorIconOffset = resources.getDimension(R.dimen.anchor_icon_offset)
        touchThreshold = resources.getDimension(R.dimen.tool_touch_threshold)
        minShapeLength = resources.getDimension(R.dimen.min_shape_length_threshold)
        anchorPaint.color = Color.WHITE
        anchorStrokePaint.color = Color.BLACK
        anchorStrokePaint.style = Style.STROKE
        anchorStrokePaint.strokeWidth = resources.getDimension(R.dimen.anchor_outline_stroke_width)
        outerOutlinePaint.color = Color.WHITE
        outerOutlinePaint.style = Style.STROKE
        outerOutlinePaint.strokeWidth = resources.getDimension(R.dimen.rectangular_outer_outline_stroke_width)
        innerOutlinePaint.isDither = true
        innerOutlinePaint.color = Color.BLACK
        innerOutlinePaint.style = Style.STROKE
        innerOutlinePaint.strokeWidth =
            resources.getDimension(R.dimen.rectangular_inner_outline_stroke_width)
        // Clears the circle area out of the dimmed overlay
        fillPaint.color = Color.TRANSPARENT
        fillPaint.xfermode = PorterDuffXfermode(Mode.SRC_OUT)
        // ARGB_8888 gives the layer an alpha channel, which the cut-out circles depend on.
        val createdBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888)
        bitmap = createdBitmap

        canvas = Canvas(createdBitmap)

        // The radius is truncated before doubling, so a radius of 10.6 gives a 20 by 20 marker.
        val markerWidth = anchorRadius.toInt() * 2
        val markerHeight = anchorRadius.toInt() * 2

        deleteIcon = VectorDrawableCompat.create(mView.context.resources, R.drawable.ic_delete_annotation_black_24dp, null)
        deleteIcon?.setBounds(0, 0, markerWidth, markerHeight)
    }

    /**
     * Only acts on a valid selectedIndex. When the removed circle was the last one, the tool no
     * longer reports a pending edit. hoverIndex is left to the caller.
     */
    private fun removeSelectedShape() {
        val shapesSize = shapes.size
        if (selectedIndex in 0 until shapesSize) {
            shapes.removeAt(selectedIndex)
            selectedIndex = -1
            if (shapesSize == 1) {
                hasPendingEdit = false
            }
        }
    }

    /**
     * Rebuilds the whole overlay on every call from the current shapes and then composites it in
     * one drawBitmap. When no circle passes the visibility test, the layer stays fully transparent
     * and nothing is dimmed.
     */
    override fun draw(canvas: Canvas) {
        // Clearing first stops moved, resized or deleted circles from leaving old holes or handles
        // behind.
        bitmap?.eraseColor(0)
        var i = 0
        var hasDrawnBackground = false
        for (shape in shapes) {
            // Despite the names, these are the full spans between start and end on each axis.
            val halfWidth = abs((shape.end.x - shape.start.x))
            val halfHeight = abs((shape.end.y - shape.start.y))
            // A circle is skipped when its end has a zero x or y, or when its spans fail the same
            // size test onTouchDown uses to discard new circles.
            if (shape.end.x != 0f && shape.end.y != 0f && !isInBoundingRatio(halfWidth, halfHeight, minShapeLength)) {
                // The overlay is dimmed once, before the first visible circle is cut out
                if (!hasDrawnBackground) {
                    // drawColor paints over holes already cut, so dimming again for a later circle
                    // would refill the earlier ones.
                    this.canvas?.drawColor(0x99000000.toInt())
                    hasDrawnBackground = true
                }
                this.canvas?.drawCircle(
                    shape.centerPointF.x,
                    shape.centerPointF.y,
                    shape.radius.toFloat(),
                    fillPaint
                )
                // Handles are painted after the cut so they sit on top of the cleared area. They
                // appear only when the tool is editable.
                if (selectedIndex == i && isEditable()) {
                    this.canvas?.drawRect(
                        shape.left.toFloat(), shape.top.toFloat(), shape.right.toFloat(),
                        shape.bottom.toFloat(), outerOutlinePaint
                    )
                    this.canvas?.drawRect(
                        shape.left.toFloat(), shape.top.toFloat(), shape.right.toFloat(),
                        shape.bottom.toFloat(), innerOutlinePaint
                    )
                    // The anchors are filled white first and then stroked black with the same
                    // geometry, giving outlined handles.
                    drawAnchorCircles(
                        this.canvas, shape.left.toFloat(), shape.right.toFloat(), shape.top
                            .toFloat(), shape.bottom.toFloat(), anchorRadius, anchorPaint
                    )
                    drawAnchorCircles(
                        this.canvas, shape.left.toFloat(), shape.right.toFloat(), shape.top
                            .toFloat(), shape.bottom.toFloat(), anchorRadius, anchorStrokePaint
                    )
                    drawMarker(
                        this.canvas as Canvas, shape.right.toFloat(), shape.top.toFloat(), deleteIcon
                        , anchorPaint, shape.color, anchorRadius, anchorIconOffset
                    )
                }
            }
            // Counts every shape, skipped ones included, so i stays equal to the list index
            // compared with selectedIndex.
            i++
        }
        bitmap?.let { canvas.drawBitmap(it, 0.0f, 0.0f, shapePaint) }
    }

    /**
     * Adds a new circle at the touch point whenever no move or resize is under way. It marks that
     * circle selected and switches to modeNone, so onTouchUp extends it.
     */
    override fun onTouchMove(event: MotionEvent) {
        if (mode != modeMove && mode != modeResize) {
            mode = modeNone
            circleDrawable = ShapeDrawable(OvalShape())
            addCircle(circleDrawable, event.x, event.y)
            selectedIndex = shapes.size - 1
            hasPendingEdit = true
        }
    }

    /**
     * Which branch runs depends on the mode set earlier by onTouchStart or onTouchMove. With the
     * delete hit, hoverIndex is -1, so the resize branch changes nothing.
     */
    override fun onTouchUp(event: MotionEvent) {
        val touchX = event.x
        val touchY = event.y
        val x = touchX.toInt()
        val y = touchY.toInt()
        if (mode == modeResize) {
            if (hoverIndex > -1 && hoverIndex < shapes.size && !shapes.isEmpty()) {
                val shape = shapes[hoverIndex]
                // The box starts from the stored start and end corners, and only the two edges
                // meeting at the dragged anchor move. With anchor 4 on a box from 100,100 to
                // 200,200 and a touch at 260,240, the box becomes 100,100 to 260,240 before being
                // refitted.
                val rect = makeBoundingBox(shape.start, shape.end)
                if (anchorIndex == 1) {
                    rect.left = x
                    rect.top = y
                } else if (anchorIndex == 2) {
                    rect.right = x
                    rect.top = y
                } else if (anchorIndex == 3) {
                    rect.left = x
                    rect.bottom = y
                } else if (anchorIndex == 4) {
                    rect.right = x
                    rect.bottom = y
                }
                fitCircleToRange(rect, shape)
            }
        } else if (mode == modeMove && !shapes.isEmpty() && hoverIndex > -1 && hoverIndex < shapes.size) {
            val shape = shapes[hoverIndex]
            val radiusX = shape.radius
            // A circle has one radius, so the same value sizes both axes of the new box.
            val radiusY = shape.radius
            // Example: a circle spanning 100 to 200 on both axes grabbed at 160,140 gives offsets
            // -10 and 10. Dragging to 200,180 with radius 50 yields a box from 140,140 to 240,240
            // and a centre of 190,190.
            val left = ((x + offsetX) - radiusX).toInt()
            val top = ((y + offsetY) - radiusY).toInt()

            val right = ((x + offsetX) + radiusX).toInt()
            val bottom = ((y + offsetY) + radiusY).toInt()

            shape.left = left
            shape.top = top
            shape.right = right
            shape.bottom = bottom
            // left and right are Int, so this is integer division and an odd sum is truncated.
            shape.centerPointF.x = ((left + right) / 2).toFloat()
            shape.centerPointF.y = ((top + bottom) / 2).toFloat()
            // start and end are kept in step with the box so later resizing and the size tests see
            // the moved position.
            shape.start.x = left.toFloat()
            shape.start.y = top.toFloat()
            shape.end.x = right.toFloat()
            shape.end.y = bottom.toFloat()
        } else if (mode == modeNone) {
            // currentShape is the circle last created by addCircle. Its start stays where it began
            // and only its end follows the touch.
            currentShape?.let {
                it.end.x = x.toFloat()
                it.end.y = y.toFloat()
            }
            currentShape.let { updateShape(it) }
        }
    }

    override fun clear() {
        shapes.clear()
        selectedIndex = -1
        hasPendingEdit = false
    }

    fun isEditable(): Boolean {
        return editable
    }

    override fun finish() {
        selectedIndex = -1
    }

    /**
     * Circles are tried from the last added to the first, and within each circle the checks run in
     * priority order: the four corner anchors, then the delete marker, then the circle body. The
     * first hit sets the mode and indices and returns true. A touch that hits nothing returns
     * false and leaves the state unchanged.
     */
    override fun onTouchStart(event: MotionEvent, context: Context): Boolean {
        val pointX = event.x
        val pointY = event.y
        val touchPoint = PointF(pointX, pointY)
        var index = 0
        // Topmost (last added) shapes are hit-tested first
        for (shape in shapes.reversed()) {
            // Maps the position in the reversed list back to the index in shapes.
            val i = shapes.size - 1 - index
            val distanceToTopLeft = distanceBetween(
                PointF(shape.left.toFloat(), shape.top.toFloat()), touchPoint
            )
            val distanceToTopRight = distanceBetween(
                PointF(shape.right.toFloat(), shape.top.toFloat()), touchPoint
            )
            val distanceToBottomLeft = distanceBetween(
                PointF(shape.left.toFloat(), shape.bottom.toFloat()), touchPoint
            )
            val distanceToBottomRight = distanceBetween(
                PointF(shape.right.toFloat(), shape.bottom.toFloat()), touchPoint
            )
            val distanceToCenter = distanceBetween(shape.centerPointF, touchPoint)

            // The delete marker is hit-tested at a point anchorIconOffset above the top-right
            // corner.
            val distanceToDelete = distanceBetween(
                PointF(shape.right.toFloat(), shape.top.toFloat() - anchorIconOffset), touchPoint
            )

            // Each hit allows a distance of anchorRadius plus touchThreshold. For example, a
            // radius of 12 and a threshold of 8 accept touches within 20 pixels.
            if (distanceToTopLeft < anchorRadius + touchThreshold) {
                mode = modeResize
                hoverIndex = i
                selectedIndex = i
                anchorIndex = 1
                return true
            } else if (distanceToTopRight < anchorRadius + touchThreshold) {
                mode = modeResize
                hoverIndex = i
                selectedIndex = i
                anchorIndex = 2
                return true
            } else if (distanceToBottomLeft < anchorRadius + touchThreshold) {
                mode = modeResize
                hoverIndex = i
                selectedIndex = i
                anchorIndex = 3
                return true
            } else if (distanceToBottomRight < anchorRadius + touchThreshold) {
                mode = modeResize
                hoverIndex = i
                selectedIndex = i
                anchorIndex = 4
                return true
            } else if (distanceToDelete < anchorRadius + touchThreshold && i == selectedIndex) {
                // Using modeResize keeps onTouchMove from starting a new circle during this
                // gesture, and the -1 hoverIndex makes onTouchUp do nothing.
                mode = modeResize
                hoverIndex = -1
                selectedIndex = i
                removeSelectedShape()
                return true
            } else if (distanceToCenter < shape.radius + touchThreshold) {
                mode = modeMove
                hoverIndex = i
                selectedIndex = i
                // The centre comes from the integer box edges rather than centerPointF.
                offsetX = ((shape.left + shape.right) / 2 - pointX)
                offsetY = ((shape.top + shape.bottom) / 2 - pointY)
                return true
            }
            index += 1
        }
        return false
    }

    override fun getToolType(): Int {
        // Returns the number of circles currently held.
        return shapes.size
    }

    override fun setColor(selectedColor: Int) {
    }

    /**
     * All three points of the new circle start at the touch point, so it has no size until
     * onTouchUp moves its end. Keeping it in currentShape lets onTouchUp reach it without an
     * index.
     */
    fun addCircle(circleDrawable: ShapeDrawable, x: Float, y: Float) {
        currentShape = CircularShape(
            PointF(x, y),
            PointF(x, y),
            PointF(x, y),
            color = Color.BLACK
        )
        shapes.add(currentShape as CircularShape)
    }

    /**
     * Accepts null and then does nothing. Otherwise the circle is refitted to the box spanned by
     * its start and end.
     */
    fun updateShape(shape: CircularShape?) {
        shape?.let {
            val bounds = makeBoundingBox(it.start, it.end)
            fitCircleToRange(bounds, it)
        }
    }

    /**
     * Ends a gesture. After a draw it checks the newest circle, and after a move or resize it only
     * clears the hover and anchor state. Either way the mode returns to idle and the grab offset
     * is reset.
     */
    override fun onTouchDown(event: MotionEvent) {
        if (mode != modeMove && mode != modeResize) {
            // A freshly drawn circle that is too small is discarded
            if (mode == modeNone && !shapes.isEmpty()) {
                val lastShape = shapes.last()
                // This is the same size test that makes draw skip a circle, so a circle removed
                // here would never have been visible.
                val isRemove = isInBoundingRatio(
                    abs((lastShape.end.x - lastShape.start.x))
                    , (abs(lastShape.end.y - lastShape.start.y))
                    , minShapeLength
                )
                if (isRemove) {
                    shapes.removeAt(shapes.size - 1)
                    selectedIndex = -1
                    if (shapes.isEmpty()) hasPendingEdit = false
                }
            }
        } else {
            hoverIndex = -1
            anchorIndex = -1
        }
        // Going back to idle lets the next onTouchMove without a hit start a new circle.
        mode = modeIdle
        offsetY = 0.0f
        offsetX = 0.0f
    }

    /**
     * Becomes true once a circle is started. It turns false again when clear runs or when deleting
     * or discarding a circle empties the list.
     */
    override fun isActive(): Boolean {
        return hasPendingEdit
    }

    /**
     * Turning editing off also clears the selection, so draw stops showing handles.
     */
    override fun setEditable(editable: Boolean) {
        this.editable = editable
        if (!editable) {
            selectedIndex = -1
        }
    }
}
