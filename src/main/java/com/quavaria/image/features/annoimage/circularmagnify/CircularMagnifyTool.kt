/*
 * Lets the user drag out circular magnifiers over a bitmap, then resize, move or re-anchor them.
 * Each one is drawn as a circle filled with the bitmap, scaled two times around its anchor point.
 * onTouchStart hit-tests the shapes from the last added backwards and sets mode, activeIndex,
 * selectedIndex and handleIndex. onTouchMove only starts a new shape while idle, and onTouchUp
 * applies the final touch point to the shape's CircularShape, points and matrix. onTouchDown
 * returns the mode to idle and drops a new shape that stayed too small. Apart from the anchor
 * point, which onTouchStart moves at once, geometry changes only in onTouchUp.
 */
package com.quavaria.image.features.annoimage.circularmagnify

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.MotionEvent
import android.support.graphics.drawable.VectorDrawableCompat
import com.quavaria.image.R
import com.quavaria.image.core.distanceBetween
import com.quavaria.image.core.drawMarker
import com.quavaria.image.core.isPointInRect
import com.quavaria.image.core.makeBoundingBox
import com.quavaria.image.core.selectIfEqual
import com.quavaria.image.features.annoimage.AnnotateTool
import com.quavaria.image.features.annoimage.AnnotateView
import com.quavaria.image.features.annoimage.drawAnchorCircles
import com.quavaria.image.features.annoimage.fitCircleToRange
import com.quavaria.image.features.annoimage.circle.CircularShape
import kotlin.math.abs

/**
 * mView supplies the resources and context read in init; bitmap becomes the source of the clamped
 * shader that every magnifier shares.
 */
class CircularMagnifyTool(mView: AnnotateView, bitmap: Bitmap?) : AnnotateTool {
    /**
     * Sets the color given to shapes drawn later and, when a shape is selected, recolors that
     * shape too; draw uses the new color on its next pass.
     */
    override fun setColor(color: Int) {
        this.color = color
        val currentIndex = selectedIndex
        if (currentIndex > -1) {
            shapes[currentIndex].circularShape.color = color
        }
    }

    private val TAG = "CircularMagnifyTool"

    /**
     * Offset from the touch point to the shape's box center, set in onTouchStart for a whole-shape
     * move so the shape keeps its place relative to the finger; onTouchDown zeroes it.
     */
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Edit flag set by setEditable; draw shows handles only while it is true.
     */
    private var active: Boolean = false


    /**
     * Turning editing off drops the selection, so draw stops drawing handles.
     */
    override fun setEditable(editable: Boolean) {
        active = editable
        if (!editable) {
            selectedIndex = -1
        }
    }

    override fun getToolType() = shapes.size

    /**
     * Reports hasShape; edit state is read through isEditable.
     */
    override fun isActive(): Boolean {
        return hasShape
    }


    private var modeDraw: Int = 0
    private val modeMoveShape: Int = 1
    private val modeIdle: Int = 2
    private val modeResize: Int = 3
    private val modeMoveAnchor = 4

    /**
     * Current gesture: onTouchStart sets the resize, move or anchor mode, onTouchMove turns idle
     * into modeDraw, onTouchUp branches on it, and onTouchDown sets it back to idle.
     */
    private var mode = modeIdle
    private var color = Color.parseColor("#FFF44336")

    /**
     * Fills each magnifier circle through the shared shader, whose local matrix draw swaps for
     * each shape.
     */
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Shapes in drawing order: later entries are painted over earlier ones and are hit-tested
     * first.
     */
    private var shapes: MutableList<CircularMagnifyShape> = ArrayList()

    private var context: Context
    /**
     * Index of the shape that shows handles and the delete icon, or -1 for none;
     * setEditable(false), finish, clear and deletion reset it.
     */
    private var selectedIndex: Int = -1


    private val anchorIconPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val anchorOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shapeOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectOuterPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rectInnerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val anchorFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)


    /**
     * For each shape, paints the optional line from anchor to center, then the magnified circle
     * and its outline. It then adds either the full edit handles for the selected shape or, for
     * the others, only an outside anchor dot.
     */
    override fun draw(canvas: Canvas) {
        shapes.let {
            it.forEachIndexed { index, shape ->

                val circularShape = shape.circularShape

                // A shape just added by onTouchMove has start equal to end, so its spans of 0 keep
                // it hidden until onTouchUp gives it an end.
                if ((circularShape.end.x != 0.0f && circularShape.end.y != 0.0f) &&
                    ((Math.abs(circularShape.end.x - circularShape.start.x) > minShapeLength)) &&
                    (Math.abs(circularShape.end.y - circularShape.start.y) > minShapeLength)) {


                    // The shader is shared, so this shape's matrix must be set before its
                    // drawCircle; otherwise the circle would use the previous shape's mapping.
                    shader.setLocalMatrix(shape.matrix)
                    // fillPaint is reset to the shape color on every pass because the handle
                    // branches below switch it to pointColor.
                    fillPaint.color = circularShape.color
                    shapeOutlinePaint.color = circularShape.color
                    // The connecting line appears only when the anchor lies outside the shape box;
                    // viewAnchorLinePoint holds the circle center.
                    if (!shape.viewAnchorInside) {
                        //draw line
                        canvas.drawLine(shape.viewAnchorPoint.x, shape.viewAnchorPoint.y, shape.viewAnchorLinePoint.x, shape.viewAnchorLinePoint.y, fillPaint)
                    }


                    canvas.drawCircle(shape.circlePoint.x, shape.circlePoint.y, circularShape.radius.toFloat(), imagePaint)

                    //draw circle outline
                    canvas.drawCircle(shape.circlePoint.x, shape.circlePoint.y, circularShape.radius.toFloat(), shapeOutlinePaint)


                    if (selectedIndex == index && isEditable()) {

                        //draw boundary and anchor points and delete
                        val boxOutset = (anchorOuterRadius + outlineStrokeWidth) / 2

                        // The box is pushed out by half of anchorOuterRadius plus
                        // outlineStrokeWidth. Radius 10 and stroke 2 give 6.
                        val boxLeft = circularShape.left.toFloat() - boxOutset
                        val boxRight = circularShape.right.toFloat() + boxOutset
                        val boxTop = circularShape.top.toFloat() - boxOutset
                        val boxBottom = circularShape.bottom.toFloat() + boxOutset

                        val pointColor = selectIfEqual(circularShape.color, Color.WHITE, Color.BLACK)
                        fillPaint.color = pointColor

                        // The same box is stroked twice, with the outer and inner paints' colors
                        // and widths.
                        canvas.drawRect(boxLeft, boxTop, boxRight, boxBottom, rectOuterPaint)
                        canvas.drawRect(boxLeft, boxTop, boxRight, boxBottom, rectInnerPaint)

                        drawAnchorCircles(canvas, boxLeft, boxRight, boxTop, boxBottom, anchorShapeRadius,
                                anchorOutlinePaint)
                        drawAnchorCircles(canvas, boxLeft, boxRight, boxTop, boxBottom, anchorShapeRadius,
                                anchorIconPaint)

                        // A white outer disc, then a smaller pointColor disc, mark the anchor.
                        canvas.drawCircle(shape.viewAnchorPoint.x, shape.viewAnchorPoint.y, anchorOuterRadius, anchorFillPaint)
                        canvas.drawCircle(shape.viewAnchorPoint.x, shape.viewAnchorPoint.y, anchorRadius, fillPaint)

                        //draw remove point
                        drawMarker(canvas, boxRight, boxTop, deleteIcon, anchorIconPaint, pointColor, anchorShapeRadius,
                                anchorIconOffset)
                    } else if (!shape.viewAnchorInside) {
                        // Unselected shapes still show their anchor dot, but only when it sits
                        // outside the box.
                        val pointColor = selectIfEqual(circularShape.color, Color.WHITE, Color.BLACK)
                        fillPaint.color = pointColor

                        canvas.drawCircle(shape.viewAnchorPoint.x, shape.viewAnchorPoint.y, anchorOuterRadius, anchorFillPaint)
                        canvas.drawCircle(shape.viewAnchorPoint.x, shape.viewAnchorPoint.y, anchorRadius, fillPaint)
                    }
                }
            }
        }
    }

    /**
     * Walks the shapes from last to first, so the topmost shape wins. Returns true when a shape
     * takes the touch and false when the touch misses all of them.
     */
    override fun onTouchStart(event: MotionEvent, context: Context): Boolean {
        //Point the location of click
        val x = event.x
        val y = event.y
        val p = PointF(x, y)

        for ((index, item) in shapes.reversed().withIndex()) {
            // Maps back to the index in shapes: with three shapes, position 0 of the reversed list
            // is index 2.
            val reverseIndex = shapes.size - 1 - index

            val circularShape: CircularShape = item.circularShape

            val topLeft = PointF(circularShape.left.toFloat(), circularShape.top.toFloat())
            val topRight = PointF(circularShape.right.toFloat(), circularShape.top.toFloat())
            val bottomLeft = PointF(circularShape.left.toFloat(), circularShape.bottom.toFloat())
            val bottomRight = PointF(circularShape.right.toFloat(), circularShape.bottom.toFloat())

            var viewAnchor = item.viewAnchorPoint
            var circleCenter = item.circlePoint

            // The delete icon is hit-tested at the top-right corner, raised by anchorIconOffset.
            var deletePoint = PointF(circularShape.right.toFloat(), circularShape.top.toFloat() - anchorIconOffset)


            val topLeftDistance = distanceBetween(topLeft, p)
            val topRightDistance = distanceBetween(topRight, p)
            val bottomLeftDistance = distanceBetween(bottomLeft, p)
            val bottomRightDistance = distanceBetween(bottomRight, p)

            val viewAnchorDistance = distanceBetween(viewAnchor, p)
            val circleDistance = distanceBetween(circleCenter, p)
            val deleteDistance = distanceBetween(deletePoint, p)

            // The checks run in this order and the first hit returns: corner handles, delete icon,
            // view anchor, then circle body. Handles are tested even when the shape is not selected;
            // delete only on the selected shape, the one that shows its icon.
            if (topLeftDistance < anchorShapeRadius + touchThreshold) {
                //resize from the top-left handle
                mode = modeResize
                activeIndex = reverseIndex
                selectedIndex = reverseIndex
                // handleIndex 1 to 4 stands for top-left, top-right, bottom-left and bottom-right;
                // onTouchUp moves that corner of the box.
                handleIndex = 1
                return true

            } else if (topRightDistance < anchorShapeRadius + touchThreshold) {
                //resize from the top-right handle
                mode = modeResize
                activeIndex = reverseIndex
                selectedIndex = reverseIndex

                handleIndex = 2
                return true


            } else if (bottomLeftDistance < anchorShapeRadius + touchThreshold) {
                //resize from the bottom-left handle
                mode = modeResize
                activeIndex = reverseIndex
                selectedIndex = reverseIndex
                handleIndex = 3
                return true


            } else if (bottomRightDistance < anchorShapeRadius + touchThreshold) {
                //resize from the bottom-right handle
                mode = modeResize
                activeIndex = reverseIndex
                selectedIndex = reverseIndex
                handleIndex = 4
                return true


            } else if (deleteDistance < anchorShapeRadius + touchThreshold && reverseIndex == selectedIndex) {
                //delete icon
                mode = modeResize
                selectedIndex = reverseIndex
                // An activeIndex of -1 makes onTouchUp skip its edit branch, and its draw branch
                // needs modeDraw, so the removal is the whole effect of this gesture.
                activeIndex = -1
                removeSelected()
                return true

            } else if (viewAnchorDistance < anchorRadius + touchThreshold) {
                //move point
                mode = modeMoveAnchor
                activeIndex = reverseIndex
                selectedIndex = reverseIndex
                // The shape's anchor PointF is moved to the touch point now, but the matrix still
                // maps the old anchor until onTouchUp rebuilds it.
                viewAnchor.x = x
                viewAnchor.y = y
                return true
            } else if (circleDistance < circularShape.radius + touchThreshold) {
                //move whole
                mode = modeMoveShape
                activeIndex = reverseIndex
                selectedIndex = reverseIndex
                // Integer division on the box edges: left 10, right 15 and a touch at x 20 give 12
                // - 20 = -8.
                offsetX = (circularShape.left + circularShape.right) / 2 - x
                offsetY = (circularShape.top + circularShape.bottom) / 2 - y
                return true
            }


        }

        // A touch that misses every shape leaves mode, selection and the indexes unchanged.
        return false
    }

    /**
     * Removes the shape at selectedIndex only when the index is in range. hasShape is cleared when
     * the list held a single shape before the removal; an out-of-range index does nothing.
     */
    private fun removeSelected() {
        val numShapes = shapes.size
        val i = selectedIndex
        if (i >= 0 && numShapes > i) {
            shapes.removeAt(i)
            selectedIndex = -1
            if (numShapes == 1) {
                hasShape = false
            }
        }

    }

    private var deleteIcon: VectorDrawableCompat?

    private var touchThreshold: Float = 0.toFloat()
    private var anchorRadius: Float = 0.toFloat()

    private var anchorOuterRadius = 0.toFloat()
    private var anchorShapeRadius = 0.toFloat()
    private var anchorIconOffset = 0.toFloat()


    /**
     * True while at least one shape exists: set when a draw starts, and cleared when the last
     * shape is removed or on clear.
     */
    private var hasShape = false

    private var minShapeLength: Float = 0.toFloat()

    /**
     * Shape being edited by the current gesture, or -1. Only onTouchStart sets it to a shape, and
     * onTouchUp reads it to choose its branch.
     */
    private var activeIndex: Int = -1

    // the handle being dragged by user
    private var handleIndex: Int = -1

    /**
     * Every point of the new shape starts at the touch point, and viewAnchorInside keeps its
     * default of true, so the first onTouchUp in modeDraw fixes the size.
     */
    fun addShape(circleDrawable: ShapeDrawable, left: Float, top: Float) {
        val circularShape = CircularShape(PointF(left, top), PointF(left, top), PointF(left, top), color = color)

        shapes.add(CircularMagnifyShape(circularShape, PointF(left, top), PointF(left, top), PointF(left, top)))

    }

    /**
     * Returns the tool to idle: clears the edit indexes after a move or resize, drops a freshly
     * drawn shape that stayed too small, then zeroes the move offset.
     */
    override fun onTouchDown(event: MotionEvent) {
        if (mode == modeMoveShape || mode == modeResize) {

            activeIndex = -1
            handleIndex = -1
        } else if (mode == modeDraw) {
            if (!shapes.isEmpty()) {
                //drop the last shape when it is too small
                val last = shapes.last().circularShape
                // Removed only when both sides are under minShapeLength, while draw needs both to
                // be over it.
                val tooSmall = abs(last.end.x - last.start.x) < minShapeLength &&
                        abs(last.end.y - last.start.y) < minShapeLength

                if (tooSmall) {
                    shapes.removeAt(shapes.size - 1)
                    selectedIndex = -1
                    if (shapes.isEmpty()) hasShape = false
                }
            }

        }
        mode = modeIdle

        offsetX = 0f
        offsetY = 0f
    }

    override fun onTouchMove(event: MotionEvent) {

        // Only a move while idle starts a shape, and the mode becomes modeDraw, so one gesture
        // adds one shape. The new shape is selected.
        if (mode == modeIdle) {
            mode = modeDraw

            addShape(ShapeDrawable(OvalShape()), event.x, event.y)
            selectedIndex = shapes.size - 1
            hasShape = true
        }

    }

    /**
     * Applies the final touch point. With activeIndex in range it resizes, re-anchors or moves
     * that shape; otherwise, in modeDraw, it sizes the newest shape. Every branch ends by
     * rebuilding that shape's matrix.
     */
    override fun onTouchUp(event: MotionEvent) {
        // Truncated to Int because the box edges are Int; the draw branch below uses the unrounded
        // event values instead.
        val x = event.x.toInt()
        val y = event.y.toInt()

        if ((activeIndex in 0..(shapes.size - 1)) && !shapes.isEmpty()) {
            val item = shapes[activeIndex]
            val s = item.circularShape
            if (mode == modeResize) {
                // The box comes from start and end, and the dragged corner is replaced by the
                // touch point. A box (10,10)-(110,110) with handle 4 released at (150,130) becomes
                // (10,10)-(150,130).
                val b = makeBoundingBox(s.start, s.end)
                if (handleIndex == 1) {
                    b.left = x
                    b.top = y
                } else if (handleIndex == 2) {
                    b.right = x
                    b.top = y
                } else if (handleIndex == 3) {
                    b.left = x
                    b.bottom = y

                } else if (handleIndex == 4) {
                    b.right = x
                    b.bottom = y
                }
                // The center is read from the shape's bounds after fitCircleToRange, and both the
                // line end and the circle are placed there.
                fitCircleToRange(b, s)


                val centerX = ((s.left + s.right) / 2).toFloat()
                val centerY = ((s.top + s.bottom) / 2).toFloat()

                item.viewAnchorLinePoint.x = centerX
                item.viewAnchorLinePoint.y = centerY

                item.viewAnchorInside = isPointInRect(item.viewAnchorPoint, s.left.toFloat(), s.right.toFloat(), s.top.toFloat(), s.bottom.toFloat())
                item.circlePoint.x = centerX
                item.circlePoint.y = centerY
                // An anchor inside the box snaps to the center, so the circle magnifies its own
                // middle. An anchor outside keeps its spot and is joined to the center by a line
                // in draw.
                if (item.viewAnchorInside) {
                    item.viewAnchorPoint.x = centerX
                    item.viewAnchorPoint.y = centerY
                }
                // Scaling by 2 about the anchor keeps the anchor fixed, then the translate carries
                // it to the circle center. With anchor (100,100) and circle (300,200), bitmap
                // point (110,100) scales to (120,100) and moves to (320,200), so the circle shows
                // the anchor's surroundings at twice their size.
                item.matrix.reset()
                item.matrix.postScale(2.0f, 2.0f, item.viewAnchorPoint.x, item.viewAnchorPoint.y)
                item.matrix.postTranslate(item.circlePoint.x - item.viewAnchorPoint.x, item.circlePoint.y - item.viewAnchorPoint.y)
            } else if (mode == modeMoveAnchor) {
                item.viewAnchorPoint.x = x.toFloat()
                item.viewAnchorPoint.y = y.toFloat()
                // Only the anchor and its inside flag change here; unlike resize and move, an
                // anchor released inside the box is not snapped to the center.
                item.viewAnchorInside = isPointInRect(item.viewAnchorPoint, s.left.toFloat(), s.right.toFloat(), s.top.toFloat(), s.bottom.toFloat())
                item.matrix.reset()
                item.matrix.postScale(2.0f, 2.0f, item.viewAnchorPoint.x, item.viewAnchorPoint.y)
                item.matrix.postTranslate(item.circlePoint.x - item.viewAnchorPoint.x, item.circlePoint.y - item.viewAnchorPoint.y)
            } else if (mode == modeMoveShape) {
                // The box is rebuilt as a square of side 2 * radius around touch plus offset.
                // Touching down at (50,60) on box (0,0)-(100,100) gives offset (0,-10), and
                // releasing at (80,90) yields (30,30)-(130,130) with center (80,80).
                val hw = s.radius
                val hh = s.radius

                val l = (x.toFloat() + offsetX - hw.toFloat()).toInt()
                val t = (y.toFloat() + offsetY - hh.toFloat()).toInt()
                val r = (x.toFloat() + offsetX + hw.toFloat()).toInt()
                val b = (y.toFloat() + offsetY + hh.toFloat()).toInt()

                val centerX = ((l + r) / 2).toFloat()
                val centerY = ((t + b) / 2).toFloat()

                s.left = l
                s.top = t
                s.right = r
                s.bottom = b

                // start and end are kept at the new corners because a later resize rebuilds the
                // box from them.
                s.start.x = l.toFloat()
                s.start.y = t.toFloat()
                s.end.x = r.toFloat()
                s.end.y = b.toFloat()

                // Inside is tested against the moved box, and an outside anchor keeps its absolute
                // spot, so moving the circle changes where the line starts from.
                item.viewAnchorInside = isPointInRect(item.viewAnchorPoint, s.left.toFloat(), s.right.toFloat(), s.top.toFloat(), s.bottom.toFloat())
                item.circlePoint.x = centerX
                item.circlePoint.y = centerY
                item.viewAnchorLinePoint.x = centerX
                item.viewAnchorLinePoint.y = centerY
                if (item.viewAnchorInside) {
                    item.viewAnchorPoint.x = centerX
                    item.viewAnchorPoint.y = centerY
                }
                item.matrix.reset()
                item.matrix.postScale(2.0f, 2.0f, item.viewAnchorPoint.x, item.viewAnchorPoint.y)
                item.matrix.postTranslate(item.circlePoint.x - item.viewAnchorPoint.x, item.circlePoint.y - item.viewAnchorPoint.y)
            }
        } else {

            // No shape is being edited, so a finished drag sizes the last shape from its start to
            // the release point.
            if (mode == modeDraw && !shapes.isEmpty()) {
                val item = shapes.last()
                val s = item.circularShape

                s.end.x = event.x
                s.end.y = event.y

                updateShape(s)

                val centerX = ((s.left + s.right) / 2).toFloat()
                val centerY = ((s.top + s.bottom) / 2).toFloat()

                // A new magnifier has its anchor, line end and circle all at the center, so its
                // matrix is a plain 2x zoom around the center with a zero translate.
                item.viewAnchorPoint.x = centerX
                item.viewAnchorPoint.y = centerY

                item.viewAnchorLinePoint.x = centerX
                item.viewAnchorLinePoint.y = centerY

                item.circlePoint.x = centerX
                item.circlePoint.y = centerY
                item.matrix.reset()
                item.matrix.postScale(2.0f, 2.0f, item.viewAnchorPoint.x, item.viewAnchorPoint.y)
                item.matrix.postTranslate(item.circlePoint.x - item.viewAnchorPoint.x, item.circlePoint.y - item.viewAnchorPoint.y)
            }
        }


    }

    /**
     * Removes every shape and drops the selection; mode and activeIndex are left as they are.
     */
    override fun clear() {
        shapes.clear()
        selectedIndex = -1
        hasShape = false
    }

    /**
     * Drops only the selection, which hides the handles and delete icon while keeping the shapes.
     */
    override fun finish() {
        selectedIndex = -1
    }

    /**
     * Rebuilds the shape's bounds from its start and end points through makeBoundingBox and
     * fitCircleToRange; onTouchUp calls it after setting end.
     */
    fun updateShape(circularShape: CircularShape) {

        fitCircleToRange(makeBoundingBox(circularShape.start, circularShape.end), circularShape)

    }


    /**
     * One BitmapShader that imagePaint uses for all shapes; each draw pass swaps in that shape's
     * matrix.
     */
    private val shader: Shader

    fun isEditable(): Boolean {
        return active
    }


    private val resources: Resources
    private var outlineStrokeWidth = 0.toFloat()

    /**
     * Sizes come from getDimension, so the thresholds, radii and stroke widths are in device
     * pixels.
     */
    init {
        resources = mView.resources

        with(resources) {
            outlineStrokeWidth = getDimension(R.dimen.rectangular_outer_outline_stroke_width)
            anchorRadius = getDimension(R.dimen.magnifier_view_anchor_radius)
            anchorOuterRadius = getDimension(R.dimen.magnifier_view_anchor_outline_radius)
            anchorShapeRadius = getDimension(R.dimen.anchor_shape_radius)
            anchorIconOffset = getDimension(R.dimen.anchor_icon_offset)
            touchThreshold = getDimension(R.dimen.tool_touch_threshold)
            minShapeLength = getDimension(R.dimen.min_shape_length_threshold)
        }

        this.context = mView.context


        anchorIconPaint.color = Color.WHITE
        anchorOutlinePaint.color = Color.BLACK
        anchorOutlinePaint.style = Paint.Style.STROKE
        anchorOutlinePaint.strokeWidth = resources.getDimension(R.dimen.anchor_outline_stroke_width)

        // Stroke width shared by the magnifier line and the circle outline.
        val strokeWidth = resources.getDimension(R.dimen.magnifier_outline_stroke_width)

        //used for magnifier view
        fillPaint.setDither(true)
        fillPaint.color = color
        fillPaint.style = Paint.Style.FILL
        fillPaint.strokeWidth = strokeWidth

        anchorFillPaint.setDither(true)
        anchorFillPaint.color = Color.WHITE//anchor fill color
        anchorFillPaint.style = Paint.Style.FILL

        //draw rect outer
        rectOuterPaint.setDither(true)
        rectOuterPaint.color = Color.WHITE
        rectOuterPaint.style = Paint.Style.STROKE
        rectOuterPaint.strokeWidth = outlineStrokeWidth

        //draw rect inner
        rectInnerPaint.setDither(true)
        rectInnerPaint.color = Color.BLACK
        rectInnerPaint.style = Paint.Style.STROKE
        rectInnerPaint.strokeWidth = resources.getDimension(R.dimen.rectangular_inner_outline_stroke_width)


        shapeOutlinePaint.setDither(true)
        shapeOutlinePaint.color = color
        shapeOutlinePaint.style = Paint.Style.STROKE
        shapeOutlinePaint.strokeWidth = strokeWidth


        // CLAMP repeats the edge pixels, so a magnifier near the bitmap border shows stretched
        // edge color rather than empty space.
        val tileMode = Shader.TileMode.CLAMP
        shader = BitmapShader(bitmap, tileMode, tileMode)

        imagePaint.isAntiAlias = true
        imagePaint.isDither = true
        imagePaint.shader = shader


        // The radius is truncated before doubling: 10.6 gives 20.
        val size = anchorShapeRadius.toInt() * 2
        deleteIcon = VectorDrawableCompat.create(mView.context.resources,
                R.drawable.ic_delete_annotation_black_24dp, null)
        deleteIcon?.setBounds(0, 0, size, size)


    }

}
