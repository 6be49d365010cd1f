/*
 * Lets the user draw rectangles that each show a twice-enlarged patch of the bitmap, taken around
 * a movable anchor point. onTouchStart hit-tests existing shapes, newest first, and picks a state
 * (resize, move anchor, delete, translate). If nothing was hit, onTouchMove starts a new shape in
 * the create state. onTouchUp applies the event position to the shape according to that state and
 * rebuilds its shader matrix. onTouchDown closes the gesture by discarding or padding tiny shapes
 * and returning to idle, while draw paints every shape and adds handles only to the selected one.
 */
package com.quavaria.image.features.annoimage.tools.magnify

import android.support.graphics.drawable.VectorDrawableCompat
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Paint.ANTI_ALIAS_FLAG
import android.graphics.PointF
import android.graphics.Shader
import android.view.MotionEvent
import com.quavaria.image.R
import com.quavaria.image.core.distanceBetween
import com.quavaria.image.core.drawMarker
import com.quavaria.image.core.isPointInRect
import com.quavaria.image.core.selectIfEqual
import com.quavaria.image.features.annoimage.AnnotateTool
import com.quavaria.image.features.annoimage.AnnotateView
import com.quavaria.image.features.annoimage.drawAnchorCircles
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Shapes live in images in creation order, and activeIndex and selectedIndex point into that list,
 * so every removal has to reset them, as removeSelectedImage and clear do for selectedIndex.
 */
class RectangularMagnifyTool(mView: AnnotateView, bitmap: Bitmap?): AnnotateTool{
    private var context: Context

    /**
     * Distances from the touch point to each edge, captured when a translate starts, so that
     * onTouchUp can rebuild the rectangle around each new touch point at unchanged size.
     */
    private var dragLeft = 0F
    private var dragTop = 0F
    private var dragRight = 0F
    private var dragBottom = 0F

    private val anchorOutlinePaint: Paint // selection circle
    private val anchorFillPaint: Paint
    private val strokePaint: Paint
    private val strokeOutlinePaint: Paint
    private val fillPaint: Paint
    /**
     * Null when VectorDrawableCompat.create cannot load the resource; it is handed to drawMarker
     * as it is.
     */
    private val deleteIcon: VectorDrawableCompat?
    private val anchorOutlineRadius: Float
    private val anchorRadius: Float
    private val anchorShapeRadius: Float
    private val anchorIconOffset: Float
    /**
     * One shader serves all shapes, so draw must set its local matrix for each shape right before
     * filling that shape.
     */
    private val bitmapShader: Shader

    /**
     * Drawing follows list order, so later shapes are painted on top; onTouchStart walks the list
     * backwards for the same reason.
     */
    private val images = ArrayList<RectangularMagnifyShape>()
    private val imagePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val resources: Resources

    /**
     * Gesture states: idle, moving a whole shape, drawing a new one, dragging a corner, dragging
     * the magnified anchor.
     */
    private val STATE_NONE = 0
    private val STATE_TRANSLATE = 1
    private val STATE_CREATE = 2
    private val STATE_RESIZE = 3
    private val STATE_MOVE_ANCHOR = 4

    private var state = STATE_NONE
    /**
     * Color given to newly created shapes; setColor replaces it.
     */
    private var color = Color.parseColor("#FFF44336")
    /**
     * activeIndex is the shape changed by the current gesture (-1 when none). selectedIndex is the
     * one drawn with handles, recolored by setColor and the only one whose delete marker responds.
     */
    private var activeIndex = -1
    private var selectedIndex = -1
    // 1 = top-left, 2 = top-right, 3 = bottom-left, 4 = bottom-right corner
    private var resizeHandle = -1
    /**
     * Extra slop added to the handle radii when onTouchStart tests distances.
     */
    private val touchThreshold: Float
    private var hasImages = false
    private var editable = false
    /**
     * A new shape whose width and height both stay under this is dropped when the gesture ends;
     * draw also hides shapes that do not exceed it in either direction.
     */
    private val minImageLength: Float

    init {
        resources = mView.resources
        anchorOutlineRadius = resources.getDimension(R.dimen.magnifier_view_anchor_outline_radius)
        anchorRadius = resources.getDimension(R.dimen.magnifier_view_anchor_radius)
        anchorShapeRadius = resources.getDimension(R.dimen.anchor_shape_radius)
        anchorIconOffset = resources.getDimension(R.dimen.anchor_icon_offset)
        touchThreshold = resources.getDimension(R.dimen.tool_touch_threshold)
        minImageLength = resources.getDimension(R.dimen.min_shape_length_threshold)
        val strokeWidth = resources.getDimension(R.dimen.magnifier_outline_stroke_width)
        val strokeOutlineWidth = resources.getDimension(R.dimen.anchor_outline_stroke_width)
        context = mView.context

        anchorOutlinePaint = Paint(ANTI_ALIAS_FLAG)
        anchorOutlinePaint.color = Color.WHITE

        strokeOutlinePaint = Paint(ANTI_ALIAS_FLAG)
        strokeOutlinePaint.color = Color.BLACK
        strokeOutlinePaint.style = Paint.Style.STROKE
        strokeOutlinePaint.strokeWidth = strokeOutlineWidth

        fillPaint = Paint(ANTI_ALIAS_FLAG)
        fillPaint.color = color
        fillPaint.style = Paint.Style.FILL
        fillPaint.strokeWidth = strokeWidth

        anchorFillPaint = Paint(ANTI_ALIAS_FLAG)
        anchorFillPaint.color = Color.WHITE
        anchorFillPaint.style = Paint.Style.FILL

        strokePaint = Paint(ANTI_ALIAS_FLAG)
        strokePaint.color = color
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = strokeWidth

        // CLAMP repeats the bitmap's edge pixels wherever the enlarged view reaches past the
        // bitmap.
        bitmapShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        imagePaint.isAntiAlias = true
        imagePaint.isDither = true

        imagePaint.shader = bitmapShader

        // The radius is truncated before doubling, e.g. 12.7 gives 24.
        val iconSize = anchorShapeRadius.toInt() * 2
        deleteIcon = VectorDrawableCompat.create(context.resources, R.drawable.ic_delete_annotation_black_24dp, null)
        deleteIcon?.setBounds(0, 0, iconSize, iconSize)
    }

    /**
     * last is the size before removal, so last == 1 means the list is now empty. A selectedIndex
     * of -1 or out of range removes nothing.
     */
    private fun removeSelectedImage() {
        val last = images.size
        if (selectedIndex >= 0 && last > selectedIndex) {
            images.removeAt(selectedIndex)
            selectedIndex = -1
            if (last == 1) {
                hasImages = false
            }
        }
    }

    override fun draw(canvas: Canvas) {


        images.forEachIndexed { index, item ->

            val left = min(item.start.x, item.end.x)
            val right = max(item.start.x, item.end.x)
            val top = min(item.start.y, item.end.y)
            val bottom = max(item.start.y, item.end.y)
            // Skips shapes with an end coordinate of exactly 0, and shapes no larger than
            // minImageLength in both directions, e.g. a 10 by 15 rectangle with minImageLength 20
            // is not drawn.
            if (item.end.x != 0f && item.end.y != 0f &&
                (abs(item.end.x - item.start.x) > minImageLength || abs(item.end.y - item.start.y) > minImageLength)) {



                // Must come before the image fill because the shader is shared by all shapes.
                bitmapShader.setLocalMatrix(item.matrix)
                strokePaint.color = item.color
                fillPaint.color = item.color

                // With the anchor outside, a line joins it to the rectangle center; it is drawn
                // first, so the rectangle then covers the part inside.
                if (!item.viewAnchorInside) {
                    canvas.drawLine(item.viewAnchorPoint.x, item.viewAnchorPoint.y,
                            item.viewAnchorLinePoint.x, item.viewAnchorLinePoint.y, fillPaint)

                }
                // The fill through the shader shows the magnified patch, and the stroke draws the
                // colored border over it.
                canvas.drawRect(left, top, right, bottom, imagePaint)
                canvas.drawRect(left, top, right, bottom, strokePaint)

                // The selected shape, while editable, gets corner handles, the anchor dot and the
                // delete marker at its top-right corner. fillPaint and strokeOutlinePaint colors
                // are overwritten here; the next shape resets fillPaint and strokePaint before
                // using them.
                if (selectedIndex == index && isEditable()) {
                    val anchorColor = selectIfEqual(item.color, Color.WHITE, Color.BLACK)
                    fillPaint.color = anchorColor
                    strokeOutlinePaint.color = anchorColor
                    drawAnchorCircles(canvas, left, right, top, bottom, anchorShapeRadius, strokeOutlinePaint)
                    drawAnchorCircles(canvas, left, right, top, bottom, anchorShapeRadius, anchorOutlinePaint)
                    canvas.drawCircle(item.viewAnchorPoint.x, item.viewAnchorPoint.y, anchorOutlineRadius, anchorFillPaint)
                    canvas.drawCircle(item.viewAnchorPoint.x, item.viewAnchorPoint.y, anchorRadius, fillPaint)

                    drawMarker(canvas,
                            right, top,
                            deleteIcon,
                            anchorOutlinePaint,
                            anchorColor,
                            anchorShapeRadius,
                            anchorIconOffset)
                } else if (!item.viewAnchorInside) {
                    // Unselected shapes still show their anchor dot when it lies outside the
                    // rectangle.
                    val anchorColor = selectIfEqual(item.color, Color.WHITE, Color.BLACK)
                    fillPaint.color = anchorColor
                    canvas.drawCircle(item.viewAnchorPoint.x, item.viewAnchorPoint.y, anchorOutlineRadius, anchorFillPaint)
                    canvas.drawCircle(item.viewAnchorPoint.x, item.viewAnchorPoint.y, anchorRadius, fillPaint)
                }
            }
        }
    }

    /**
     * Ends the current gesture. After creation, the newest shape is removed or padded by
     * enforceMinLength; after a resize, the resized shape is padded the same way. Every path
     * leaves the tool idle.
     */
    override fun onTouchDown(event: MotionEvent) {
        if (state == STATE_CREATE) {
            if (images.isNotEmpty()){
                val item = images.last()
                // Removal needs both extents under the minimum: with minImageLength 20, a 5 by 30
                // shape is kept and a 5 by 10 one is removed.
                if (abs(item.end.x - item.start.x) < minImageLength
                        && (abs(item.end.y - item.start.y) < minImageLength)){
                    images.removeAt(images.size - 1)
                    selectedIndex = -1
                    if (images.isEmpty()) hasImages = false
                } else {
                    enforceMinLength(item)
                }
            }
        } else if (state == STATE_RESIZE) {
            if (images.isNotEmpty()) {
                if (activeIndex > -1 && activeIndex < images.size) {
                    val image = images[activeIndex]
                    enforceMinLength(image)
                }
            }
        }

        // Clears the gesture target so a later onTouchUp without a new hit changes nothing;
        // selectedIndex is kept, so the shape stays selected.
        if (state == STATE_TRANSLATE || state == STATE_RESIZE || state == STATE_MOVE_ANCHOR) {
            activeIndex = -1
            resizeHandle = -1
        }

        state = STATE_NONE
    }

    // Widens a shape of zero width or zero height by the minimum length
    private fun enforceMinLength(item: RectangularMagnifyShape) {
        // Only one axis is padded, and a zero width takes precedence over a zero height. E.g.
        // start.x = end.x = 50 with minImageLength 20 moves start.x to 30, giving width 20.
        if (abs(item.end.x - item.start.x) == 0F) {
            item.start.x = item.start.x - minImageLength
        } else if (abs(item.end.y - item.start.y) == 0F) {
            item.start.y = item.start.y - minImageLength
        }
    }

    /**
     * Starts a new shape only while idle, that is when onTouchStart hit nothing. All four points
     * begin at the touch position, and the new shape becomes selected; moves in any other state do
     * nothing here.
     */
    override fun onTouchMove(event: MotionEvent) {
        if (state == STATE_NONE) {
            val startX = event.x
            val startY = event.y
            state = STATE_CREATE
            val newItem = RectangularMagnifyShape(
                    PointF(startX, startY),
                    PointF(startX, startY),
                    PointF(startX, startY),
                    PointF(startX, startY),
                    color)
            images.add(newItem)
            selectedIndex = images.size - 1
            hasImages = true
        }
    }

    /**
     * Applies the event position to the active shape according to state, or to the newest shape
     * while creating. Each branch ends by rebuilding that shape's shader matrix from its anchor
     * and rectangle center.
     */
    override fun onTouchUp(event: MotionEvent) {

        val x = event.x
        val y = event.y

        // activeIndex is set only by hits in onTouchStart and is -1 while creating, which sends
        // creation to the else branch.
        val hasSelectedItem = activeIndex > -1 && activeIndex < images.size && images.isNotEmpty()

        if (hasSelectedItem) {
            val item = images[activeIndex]
            var left = min(item.start.x, item.end.x)
            var right = max(item.start.x, item.end.x)
            var top = min(item.start.y, item.end.y)
            var bottom = max(item.start.y, item.end.y)
            // The dragged corner takes the touch position and the opposite corner stays. Dragging
            // past the opposite edge stores start beyond end; every reader reapplies min and max,
            // so the rectangle still comes out upright.
            if (state == STATE_RESIZE) {
                if (resizeHandle == 1) {
                    left = x
                    top = y
                } else if (resizeHandle == 2) {
                    right = x
                    top = y
                } else if (resizeHandle == 3) {
                    left = x
                    bottom = y
                } else if (resizeHandle == 4) {
                    right = x
                    bottom = y
                }

                val centerX = (left + right) / 2
                val centerY = (top + bottom) / 2

                item.start.x = left
                item.start.y = top
                item.end.x = right
                item.end.y = bottom
                item.viewAnchorLinePoint.x = centerX
                item.viewAnchorLinePoint.y = centerY

                // An anchor still inside the new bounds moves to the center, so the patch follows
                // the rectangle; an anchor left outside stays put while the line end follows the
                // center.
                item.viewAnchorInside = isPointInRect(item.viewAnchorPoint, left, right, top, bottom)

                if (item.viewAnchorInside) {
                    item.viewAnchorPoint.x = centerX
                    item.viewAnchorPoint.y = centerY
                }
                // Scaling by 2 about the anchor keeps the bitmap pixel at the anchor fixed and
                // spreads its neighbours twice as far; the translate then moves that pixel to the
                // rectangle center. E.g. anchor (100,100), center (300,200): pixel (110,100)
                // scales to (120,100) and lands at (320,200).
                item.matrix.reset()
                item.matrix.postScale(2f, 2f, item.viewAnchorPoint.x, item.viewAnchorPoint.y)
                item.matrix.postTranslate(centerX - item.viewAnchorPoint.x, centerY - item.viewAnchorPoint.y)
            } else if (state == STATE_MOVE_ANCHOR) {
                item.viewAnchorPoint.x = x
                item.viewAnchorPoint.y = y
                item.viewAnchorInside = isPointInRect(item.viewAnchorPoint, left, right, top, bottom)

                item.matrix.reset()
                item.matrix.postScale(2f, 2f, item.viewAnchorPoint.x, item.viewAnchorPoint.y)
                item.matrix.postTranslate((left + right) /2 - item.viewAnchorPoint.x, (top + bottom)/2 - item.viewAnchorPoint.y)
            } else if (state == STATE_TRANSLATE) {
                // Inside-ness is judged against the bounds before the move, so an anchor that was
                // inside keeps following the center.
                item.viewAnchorInside = isPointInRect(item.viewAnchorPoint, left, right, top, bottom)

                // E.g. a rectangle spanning 100..300 grabbed at x=150 has dragLeft 50 and
                // dragRight 150; at x=200 it spans 150..350, the same width.
                left = x - dragLeft
                right = x + dragRight
                top = y - dragTop
                bottom = y + dragBottom

                val centerX =  (left + right) / 2
                val centerY = (top + bottom) / 2

                item.start.x = left
                item.end.x = right
                item.start.y = top
                item.end.y = bottom
                item.viewAnchorLinePoint.x = centerX
                item.viewAnchorLinePoint.y = centerY
                if (item.viewAnchorInside) {
                    item.viewAnchorPoint.x = centerX
                    item.viewAnchorPoint.y = centerY
                }
                item.matrix.reset()
                item.matrix.postScale(2f,2f,item.viewAnchorPoint.x, item.viewAnchorPoint.y)
                item.matrix.postTranslate((left+right)/2 - item.viewAnchorPoint.x, (top + bottom)/2 - item.viewAnchorPoint.y)
            }
        } else if (state == STATE_CREATE && images.isNotEmpty()) {
            // The start corner stays where the drag began and end follows the touch. A new shape's
            // anchor and line point sit at its center, so the translate below is zero and the
            // patch is centered on the rectangle itself.
            val item = images.last()
            item.end.x = x
            item.end.y = y

            val left = min(item.start.x, item.end.x)
            val right = max(item.start.x, item.end.x)
            val top = min(item.start.y, item.end.y)
            val bottom = max(item.start.y, item.end.y)

            val centerX = (left + right) / 2
            val centerY = (top + bottom) / 2

            item.viewAnchorPoint.x = centerX
            item.viewAnchorPoint.y = centerY
            item.viewAnchorLinePoint.x = centerX
            item.viewAnchorLinePoint.y = centerY

            item.matrix.reset()
            item.matrix.postScale(2f, 2f, item.viewAnchorPoint.x, item.viewAnchorPoint.y)
            item.matrix.postTranslate(centerX - item.viewAnchorPoint.x, centerY - item.viewAnchorPoint.y)
        }
    }

    override fun clear() {
        images.clear()
        selectedIndex = -1
        hasImages = false
    }

    override fun isActive(): Boolean {
        return hasImages
    }

    /**
     * Turning editing off drops the selection, so draw stops showing handles.
     */
    override fun setEditable(isEditable: Boolean) {
        editable = isEditable
        if (!isEditable) {
            selectedIndex = -1
        }
    }

    fun isEditable(): Boolean {
        return editable
    }

    /**
     * Sets the color for future shapes and also recolors the selected one.
     */
    override fun setColor(color: Int) {
        this.color = color
        if (selectedIndex > -1) {
            images[selectedIndex].color = color
        }
    }

    /**
     * Reports the number of shapes.
     */
    override fun getToolType(): Int {
        return images.size
    }

    /**
     * Only deselects; the shapes stay.
     */
    override fun finish() {
        selectedIndex = -1
    }

    /**
     * Hit-tests shapes newest first and returns true on the first hit, after choosing the gesture
     * state and target; returning false changes nothing.
     */
    override fun onTouchStart(event: MotionEvent, context: Context): Boolean {
        val startX = event.x
        val startY = event.y

        val start = PointF(startX, startY)
        // go in reverse order (top items first)
        images.reversed().forEachIndexed { count, item ->
            val anchor = item.viewAnchorPoint

            val left = min(item.start.x, item.end.x)
            val right = max(item.start.x, item.end.x)
            val top = min(item.start.y, item.end.y)
            val bottom = max(item.start.y, item.end.y)
            // Maps the reversed position back to a list index: with 3 shapes, count 0 is index 2.
            // forEachIndexed is inline, so each return true exits onTouchStart itself.
            val index = images.size - 1 - count

            val topLeft = PointF(left, top)
            val topRight = PointF(right, top)
            val bottomLeft = PointF(left, bottom)
            val bottomRight = PointF(right, bottom)

            val topLeftDistance = distanceBetween(topLeft, start)
            val topRightDistance = distanceBetween(topRight, start)

            val bottomLeftDistance = distanceBetween(bottomLeft, start)
            val bottomRightDistance = distanceBetween(bottomRight, start)

            val distanceToAnchor = distanceBetween(anchor, start)
            // The delete marker sits anchorIconOffset above the top-right corner.
            val topRightMarker = PointF(right, top - anchorIconOffset)
            val topRightMarkerDistance = distanceBetween(topRightMarker, start)

            // Tests run in priority order: the four corners (handles 1 to 4), the anchor dot, the
            // delete marker, then the interior. A corner within reach therefore wins over an
            // overlapping anchor or marker.
            if (topLeftDistance < anchorShapeRadius + touchThreshold) {
                state = STATE_RESIZE
                activeIndex = index
                selectedIndex = index
                resizeHandle = 1
                return true
            } else if (topRightDistance < anchorShapeRadius + touchThreshold) {
                state = STATE_RESIZE
                activeIndex = index
                selectedIndex = index
                resizeHandle = 2
                return true
            } else if (bottomLeftDistance < anchorShapeRadius + touchThreshold) {
                state = STATE_RESIZE
                activeIndex = index
                selectedIndex = index
                resizeHandle = 3
                return true
            } else if (bottomRightDistance < anchorShapeRadius + touchThreshold) {
                state = STATE_RESIZE
                activeIndex = index
                selectedIndex = index
                resizeHandle = 4
                return true
            } else if (distanceToAnchor < anchorRadius + touchThreshold) {
                state = STATE_MOVE_ANCHOR
                activeIndex = index
                selectedIndex = index
                // Snaps the anchor to the finger at once; onTouchUp repeats this on each later
                // event.
                anchor.x = startX
                anchor.y = startY
                return true
            } else if (topRightMarkerDistance < anchorShapeRadius + touchThreshold && index == selectedIndex) {
                state = STATE_RESIZE
                selectedIndex = index
                activeIndex = -1
                removeSelectedImage()
                return true
            } else if (startX > left && startX < right
                    && startY > top && startY < bottom) {
                state = STATE_TRANSLATE
                activeIndex = index
                dragLeft = abs(startX - left)
                dragRight = abs(right - startX)
                dragTop = abs(startY - top)
                dragBottom = abs(bottom - startY)
                selectedIndex = index
                return true
            }
        }
        return false
    }
}
