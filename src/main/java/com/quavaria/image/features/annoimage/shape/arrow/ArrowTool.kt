/*
 * Lets the user draw, select, move, reshape, restyle, recolour and delete arrow annotations on an
 * AnnotateView. A gesture begins in onTouchStart, which hit-tests the touch against existing
 * arrows and sets mode. onTouchMove starts a new arrow, onTouchUp moves whichever points the mode
 * names and rebuilds the paths, and onTouchDown finishes the gesture and resets mode. Each arrow
 * keeps a visible path built for its style and a dummy path built with the SHAPE_ARROW_DUMMY style
 * that serves as its hit area, and both come from computeArrowPoints and ArrowPathRenderer.
 * selectedIndex is shared by drawing, hit-testing, styling, colouring and deletion, and the style
 * popup reports choices through an Rx subscription.
 */
package com.quavaria.image.features.annoimage.shape.arrow

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Region
import android.support.graphics.drawable.VectorDrawableCompat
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
import com.quavaria.image.features.annoimage.AnnotateTool
import com.quavaria.image.features.annoimage.AnnotateView
import com.quavaria.image.features.annoimage.SubToolAdapter
import com.quavaria.image.features.annoimage.ToolResources
import com.quavaria.image.features.annoimage.ToolType
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

class ArrowTool(
    mView: AnnotateView,
    toolStyleType: ToolType,
    private val listener: AnalyticsEventRelay?
) : AnnotateTool {
    /**
     * True once an arrow has been added, and false again when the last arrow is removed or on
     * clear. isActive reports it.
     */
    private var hasShape: Boolean = false
    /**
     * Set by setEditable. draw shows the selection frame, anchors and markers only while it is
     * true.
     */
    private var selectionVisible = false
    internal var popupWindow: PopupWindow? = null
    private var settingsIcon: VectorDrawableCompat? = null
    private var deleteIcon: VectorDrawableCompat? = null
    private var styleMenuAdapter: SubToolAdapter? = null
    private var popupListView: ListView? = null
    private var styleSelectionObservable: Observable<Pair<ToolType, Int>>? = null
    private var popupView: View? = null
    /**
     * Index into shapes of the selected arrow, or -1 for none. hitTest and onTouchMove set it, and
     * styling, colouring and the delete marker act on it.
     */
    private var selectedIndex: Int = -1
    private val subscriptions = CompositeSubscription()
    private val resources: Resources = mView.resources
    private val anchorRadius = resources.getDimension(R.dimen.anchor_shape_radius)
    private val anchorIconOffset = resources.getDimension(R.dimen.anchor_icon_offset)
    private val touchThreshold = resources.getDimension(R.dimen.tool_touch_threshold)
    private val minShapeLength = resources.getDimension(R.dimen.min_shape_length_threshold)
    private val arrowThinStrokeWidth = resources.getDimension(R.dimen.arrow_tool_thin_arrow_style_stroke_width)
    private val fatOutlineStrokeWidth = resources.getDimension(R.dimen.arrow_tool_fat_arrow_style_outline_stroke_width)
    private val arrowOutlineStrokeWidth = resources.getDimension(R.dimen.arrow_tool_arrow_outline_stroke_width)
    private val context: Context = mView.context
    internal val annotateView: AnnotateView = mView
    /**
     * Gesture modes: onTouchStart and onTouchMove set one, onTouchUp acts on it and onTouchDown
     * resets it to MODE_NONE.
     */
    private val MODE_DRAG_BODY = 1
    private val MODE_DRAW = 2
    private val MODE_DRAG_START = 3
    private val MODE_DRAG_END = 4
    private var MODE_NONE: Int = 0
    private var mode: Int = MODE_NONE

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val arrowStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outerBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val innerBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val anchorFillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val anchorStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var currentColor = Color.parseColor("#FFF44336")
    internal var toolStyleType: ToolType

    /**
     * Arrows in drawing order, so later ones are painted on top. hitTest walks the list backwards
     * to find the topmost one.
     */
    private var shapes = mutableListOf<ArrowPath>()

    /**
     * Index of the arrow being dragged. hitTest sets it and onTouchDown clears it after a drag.
     */
    private var hoveredIndex = -1
    /**
     * The arrow being drawn and the path objects it was built with. onTouchUp rebuilds these while
     * mode is MODE_DRAW.
     */
    private var currentPath: ArrowPath? = null
    private var shapePath: Path?
    private var shapeOutlinePath: Path?
    private var startPoint: PointF? = null
    private var endPoint: PointF? = null
    /**
     * Distances from the grab point to each edge of the grabbed arrow's start–end box, set by
     * hitTest for a body drag and used by onTouchUp.
     */
    private var offsetLeft = 0f
    private var offsetTop = 0f
    private var offsetRight = 0f
    private var offsetBottom = 0f

    /**
     * draw sets each arrow's own colour on the paint it uses and sets the anchor stroke colour
     * too, so the colours given here matter only until draw paints with that paint.
     */
    init {
        this.toolStyleType = toolStyleType
        shapePath = Path()
        shapeOutlinePath = Path()

        anchorFillPaint.color = Color.WHITE
        anchorStrokePaint.color = currentColor
        anchorStrokePaint.style = Paint.Style.STROKE
        anchorStrokePaint.strokeWidth = resources.getDimension(R.dimen.anchor_outline_stroke_width)

        fillPaint.color = currentColor
        fillPaint.style = Paint.Style.FILL

        arrowStrokePaint.color = currentColor
        arrowStrokePaint.style = Paint.Style.FILL_AND_STROKE
        arrowStrokePaint.strokeWidth = arrowThinStrokeWidth

        outlinePaint.color = Color.WHITE
        outlinePaint.style = Paint.Style.FILL_AND_STROKE

        outerBorderPaint.isDither = true
        outerBorderPaint.color = Color.WHITE
        outerBorderPaint.style = Paint.Style.STROKE
        outerBorderPaint.strokeWidth = resources.getDimension(R.dimen.rectangular_outer_outline_stroke_width)

        innerBorderPaint.isDither = true
        innerBorderPaint.color = Color.BLACK
        innerBorderPaint.style = Paint.Style.STROKE
        innerBorderPaint.strokeWidth = resources.getDimension(R.dimen.rectangular_inner_outline_stroke_width)

        // This runs after the property initialisers above because it reads context, resources and
        // anchorRadius.
        setupPopupMenu()
    }

    /**
     * Removes the selected arrow and clears the selection, and does nothing when selectedIndex is
     * -1 or out of range. length is read before removal, so a length of 1 means the list is now
     * empty.
     */
    private fun removeSelectedShape() {
        val length = shapes.size
        if (selectedIndex >= 0 && length > selectedIndex) {
            shapes.removeAt(selectedIndex)
            selectedIndex = -1
            if (length == 1) {
                hasShape = false
            }
        }
    }

    /**
     * Applies the current touch point according to mode: it moves the start or end point, shifts
     * the whole arrow, or moves the end of the arrow being drawn, then rebuilds both paths and the
     * bounds. The index checks skip a stale hoveredIndex.
     */
    override fun onTouchUp(motionEvent: MotionEvent) {
        val x = motionEvent.x
        val y = motionEvent.y
        if (mode == MODE_DRAG_START && !shapes.isEmpty()) {
            if (hoveredIndex > -1 && hoveredIndex < shapes.size) {
                val match = shapes[hoveredIndex]
                match.start.x = x
                match.start.y = y
                updatePath(match.path, match.start, match.end, match.toolStyleType)
                updatePath(match.dummyPath, match.start, match.end, ToolType.SHAPE_ARROW_DUMMY)
                // bounds come from the visible path rather than the dummy path, so the selection
                // frame fits what is drawn.
                computePathBounds(match.path, match.bounds)
                return
            }
        }
        if (mode == MODE_DRAG_END && !shapes.isEmpty()) {
            if (hoveredIndex > -1 && hoveredIndex < shapes.size) {
                val match = shapes[hoveredIndex]
                match.end.x = x
                match.end.y = y
                updatePath(match.path, match.start, match.end, match.toolStyleType)
                updatePath(match.dummyPath, match.start, match.end, ToolType.SHAPE_ARROW_DUMMY)
                computePathBounds(match.path, match.bounds)
                return
            }
        }
        if (mode == MODE_DRAG_BODY && !shapes.isEmpty()) {
            if (hoveredIndex > -1 && hoveredIndex < shapes.size) {
                val match = shapes[hoveredIndex]
                // Keep the grab offsets so the arrow moves without jumping under the finger
                if (match.start.x <= match.end.x) {
                    // Offsets are measured from the box's left and top, so whichever point lies
                    // left or above takes the minus side. With start (10,20), end (110,60) and a
                    // grab at (30,30), the offsets are left 20, right 80, top 10 and bottom 30.
                    // Releasing at (50,40) then gives start (30,30) and end (130,70), a shift of
                    // (20,10).
                    match.start.x = x - offsetLeft
                    match.end.x = x + offsetRight
                } else {
                    // When start lies right of end, start takes the right edge and end the left.
                    match.start.x = x + offsetRight
                    match.end.x = x - offsetLeft
                }
                if (match.start.y <= match.end.y) {
                    match.start.y = y - offsetTop
                    match.end.y = y + offsetBottom
                } else {
                    match.start.y = y + offsetBottom
                    match.end.y = y - offsetTop
                }
                updatePath(match.path, match.start, match.end, match.toolStyleType)
                updatePath(match.dummyPath, match.start, match.end, ToolType.SHAPE_ARROW_DUMMY)
                computePathBounds(match.path, match.bounds)
                return
            }
        }
        // The arrow created by onTouchMove follows the touch, and its start stays where it was
        // created.
        if (mode == MODE_DRAW) {
            endPoint?.x = motionEvent.x
            endPoint?.y = motionEvent.y
            updatePath(shapePath, startPoint, endPoint, toolStyleType)
            updatePath(shapeOutlinePath, startPoint, endPoint, ToolType.SHAPE_ARROW_DUMMY)
            // mode becomes MODE_DRAW only in onTouchMove, which also sets currentPath, so the cast
            // finds a value here.
            computePathBounds(shapePath as Path, currentPath?.bounds as RectF)
        }
    }

    /**
     * Unsubscribing stops popup choices from reaching applyToolStyle, and with popupWindow null
     * showPopup shows nothing, until setupPopupMenu runs again.
     */
    override fun clear() {
        subscriptions.clear()
        shapes.clear()
        selectedIndex = -1
        hasShape = false
        popupWindow = null
    }

    /**
     * The adapter starts empty, and showPopup fills it with the variants of the touched arrow's
     * style. The popup is focusable, so it takes touches until dismissed. Each choice from the
     * adapter is handled on the main thread: the popup closes, the style is applied and the view
     * is redrawn.
     */
    fun setupPopupMenu() {
        val list = emptyList<Pair<ToolType, Int>>()
        styleMenuAdapter = SubToolAdapter(context, list, toolStyleType)
        styleMenuAdapter?.setSelectedColor(annotateView.getDarkMutedColor())
        popupView = LayoutInflater.from(context).inflate(R.layout.layout_tool_style_popup_menu, null, false)
        popupListView = popupView?.findViewById(R.id.popup_list_view)
        popupListView?.adapter = styleMenuAdapter
        val width = resources.getDimension(R.dimen.style_popup_width)
        popupWindow = PopupWindow(popupView, width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT, true)
        styleSelectionObservable = styleMenuAdapter?.getToolSelections()
        val subscription = styleSelectionObservable?.observeOn(AndroidSchedulers.mainThread())?.subscribe { selection ->
            popupWindow?.dismiss()
            applyToolStyle(selection.first)
            annotateView.invalidate()
        }
        subscriptions.add(subscription)

        settingsIcon = VectorDrawableCompat.create(annotateView.context.resources, R.drawable.ic_settings_black_24dp, null)
        deleteIcon = VectorDrawableCompat.create(annotateView.context.resources, R.drawable.ic_delete_annotation_black_24dp, null)
        // anchorRadius is truncated before doubling, so a radius of 12.7 gives 24-pixel icons.
        val iconSize = anchorRadius.toInt() * 2
        settingsIcon?.setBounds(0, 0, iconSize, iconSize)
        deleteIcon?.setBounds(0, 0, iconSize, iconSize)
    }

    fun isSelectionVisible(): Boolean {
        return selectionVisible
    }

    /**
     * Sets the style for arrows drawn from now on. When an arrow is selected, it also restyles
     * that arrow and rebuilds its paths and bounds. The cast throws on null.
     */
    private fun applyToolStyle(toolStyleType: ToolType?) {
        this.toolStyleType = toolStyleType as ToolType
        listener?.send(AnalyticsEventFactory.toolStyleChanged(this.toolStyleType))
        if (selectedIndex > -1) {
            val element = shapes[selectedIndex]
            element.toolStyleType = this.toolStyleType
            updatePath(element.path, element.start, element.end, element.toolStyleType)
            updatePath(element.dummyPath, element.start, element.end, ToolType.SHAPE_ARROW_DUMMY)
            computePathBounds(element.path, element.bounds)
        }
    }

    /**
     * Paints every arrow in list order. For the selected arrow, while the selection is visible, it
     * then adds the frame, the end anchors and the settings and delete markers.
     */
    override fun draw(canvas: Canvas) {
        var traversedEntry = 0
        for (traversedValue in shapes) {

            val start = traversedValue.start
            val end = traversedValue.end
            // Arrows shorter than the minimum length are not drawn
            if (Math.abs(end.x - start.x) <= minShapeLength && Math.abs(end.y - start.y) <= minShapeLength) {
                // traversedEntry also advances for skipped arrows, so it stays equal to the list
                // index that is compared with selectedIndex.
                traversedEntry += 1
                continue
            }

            // Fat arrows use the fill paint, while thin, two-headed and line arrows use the
            // fill-and-stroke paint. Each branch also sets the outline width that the selection
            // frame and hitTest read.
            val stylePaint: Paint?
            if (traversedValue.toolStyleType == ToolType.SHAPE_ARROW_FAT) {
                stylePaint = fillPaint
                outlinePaint.strokeWidth = fatOutlineStrokeWidth

            } else if (traversedValue.toolStyleType == ToolType.SHAPE_ARROW_THIN || traversedValue.toolStyleType == ToolType.SHAPE_ARROW_TWO_HEAD || traversedValue.toolStyleType == ToolType.SHAPE_ARROW_LINE) {
                stylePaint = arrowStrokePaint
                outlinePaint.strokeWidth = arrowOutlineStrokeWidth

            } else {
                stylePaint = null
            }
            stylePaint?.color=traversedValue.color
            // A white arrow gets a black outline so it stays visible, and every other colour gets
            // a white one.
            outlinePaint.color=if(traversedValue.color==Color.WHITE)Color.BLACK else Color.WHITE

            // The outline goes down first so the arrow's own colour lies on top of it.
            canvas.drawPath(traversedValue.path,outlinePaint)
            canvas.drawPath(traversedValue.path, stylePaint)



            if (selectedIndex == traversedEntry && isSelectionVisible()) {

                val selectionRect = traversedValue.bounds


                // The frame is widened by the outline width on every side so it encloses the
                // outline as well as the path bounds.
                val left = selectionRect.left - outlinePaint.strokeWidth
                val top = selectionRect.top - outlinePaint.strokeWidth
                val right = selectionRect.right + outlinePaint.strokeWidth
                val bottom = selectionRect.bottom + outlinePaint.strokeWidth

                val anchorColor = selectIfEqual(traversedValue.color, Color.WHITE, Color.BLACK)
                anchorStrokePaint.setColor(anchorColor)

                canvas.drawRect(left, top, right, bottom, outerBorderPaint)
                canvas.drawRect(left, top, right, bottom, innerBorderPaint)

                drawAnchors(canvas, traversedValue.start, traversedValue.end)

                // The settings marker sits at the frame's top-left and the delete marker at its
                // top-right, and hitTest looks for touches near these corners.
                drawMarker(canvas, left, top, settingsIcon, anchorFillPaint, anchorColor, anchorRadius, anchorIconOffset)
                drawMarker(canvas, right, top, deleteIcon, anchorFillPaint, anchorColor, anchorRadius, anchorIconOffset)
            }
traversedEntry+=1
        }

    }

    /**
     * Starts a new arrow with both start and end at the touch point, appends it to shapes and sets
     * mode to MODE_DRAW. This happens on every call, and the new paths stay empty until onTouchUp
     * rebuilds them.
     */
    override fun onTouchMove(motionEvent: MotionEvent) {
        val x = motionEvent.x
        val y = motionEvent.y

        mode = MODE_DRAW
        shapePath = Path()
        shapeOutlinePath = Path()
        startPoint = PointF(x, y)
        endPoint = PointF(x, y)

        currentPath = ArrowPath(startPoint as PointF, endPoint as PointF, shapePath as Path, shapeOutlinePath as Path, toolStyleType, currentColor)
        shapes.add(currentPath as ArrowPath)
        // The new arrow is selected, so draw() paints its frame and anchors while it grows, if the
        // selection is visible.
        selectedIndex = shapes.size - 1

        hasShape = true
    }

    /**
     * Clears only the selection. The arrows and mode are kept.
     */
    override fun finish() {
        selectedIndex = -1
    }

    /**
     * Each anchor is stroked and then filled at the same radius, so the fill hides the inner half
     * of the stroke and only a ring outside it shows.
     */
    private fun drawAnchors(canvas: Canvas, startPoint: PointF?, endPoint: PointF?) {
        if (startPoint != null && endPoint != null) {
            canvas.drawCircle(startPoint.x, startPoint.y, anchorRadius, anchorStrokePaint)
            canvas.drawCircle(startPoint.x, startPoint.y, anchorRadius, anchorFillPaint)
            canvas.drawCircle(endPoint.x, endPoint.y, anchorRadius, anchorStrokePaint)
            canvas.drawCircle(endPoint.x, endPoint.y, anchorRadius, anchorFillPaint)
        }
    }


    /**
     * Returns the number of arrows held.
     */
    override fun getToolType() = shapes.size


    /**
     * Delegates to hitTest, which may also select an arrow, open the style popup or delete the
     * selected arrow. Any hit returns true, while a miss returns false and leaves mode unchanged.
     */
    override fun onTouchStart(event: MotionEvent, context: Context): Boolean {
        val type = hitTest(event.x, event.y)
        when (type) {
            0 -> {
                mode = MODE_NONE
                return true
            }
            1 -> {
                mode = MODE_DRAG_START
                return true
            }
            2 -> {
                mode = MODE_DRAG_END
                return true
            }
            3 -> {
                mode = MODE_DRAG_BODY
                return true
            }
            else -> return false
        }
    }

    // Returns 1 for the start anchor, 2 for the end anchor, 3 for the arrow body,
    // 0 for the settings or delete icon and -1 when nothing was hit
    private fun hitTest(pointX: Float, pointY: Float): Int {
        var iterationIndex = 0
        // Walks from the last arrow to the first so the arrow painted on top wins. sourceIdx turns
        // the loop count back into a list index.
        for (traversedShapes in shapes.reversed()) {
            val sourceIdx = shapes.size - iterationIndex - 1

            val sx = traversedShapes.start.x
            val sy = traversedShapes.start.y
            val ex = traversedShapes.end.x
            val ey = traversedShapes.end.y
            // left, right, top and bottom form the box spanned by the two end points, which the
            // drag offsets are measured against.
            val left = Math.min(sx, ex)
            val right = Math.max(sx, ex)
            val top = Math.min(sy, ey)
            val bottom = Math.max(sy, ey)
            val rect = RectF()
            traversedShapes.dummyPath.computeBounds(rect, true)
            val region = Region()
            // The region is the dummy path clipped to its own bounds, so body hits test the
            // outline built with the 0.15 curve ratio rather than the drawn path.
            region.setPath(traversedShapes.dummyPath, Region(rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt()))
            val clickedPoint = PointF(pointX, pointY)
            val bounds = traversedShapes.bounds
            val startDist = distanceBetween(PointF(sx, sy), clickedPoint)
            val endDist = distanceBetween(PointF(ex, ey), clickedPoint)
            // These marker centres must match where draw places the settings and delete markers.
            // outlinePaint.strokeWidth holds whatever width draw set for the last arrow it drew.
            val topLeftDist = distanceBetween(PointF(bounds.left - outlinePaint.strokeWidth, bounds.top - anchorIconOffset - outlinePaint.strokeWidth), clickedPoint)
            val topRightDist = distanceBetween(PointF(bounds.right + outlinePaint.strokeWidth, bounds.top - anchorIconOffset - outlinePaint.strokeWidth), clickedPoint)
            // A touch counts as on an anchor or marker within the anchor radius plus the touch
            // margin. For example, a radius of 12 and a margin of 8 give 20 pixels.
            val anchorThreshold = anchorRadius + touchThreshold

            // Checks run in the order start, end, settings, delete, body, so an anchor wins
            // wherever it overlaps a marker or the body.
            if (startDist < anchorThreshold) {
                hoveredIndex = sourceIdx
                selectedIndex = sourceIdx
                return 1
            } else if (endDist < anchorThreshold) {
                hoveredIndex = sourceIdx
                selectedIndex = sourceIdx

                return 2
            } else if (topLeftDist < anchorThreshold) {
                hoveredIndex = sourceIdx
                selectedIndex = sourceIdx

                // The settings marker works for any arrow that is hit, selected or not. The popup
                // lists the variants of the arrow's style family with its current style marked,
                // placed at the path bounds without the outline widening.
                val styles = ToolResources.getStyleVariants(traversedShapes.toolStyleType.parent)
                showPopup(bounds.left.toInt(), bounds.top.toInt(), styles, traversedShapes.toolStyleType)
                return 0
            } else if (topRightDist < anchorThreshold && sourceIdx == selectedIndex) {
                // hoveredIndex is cleared because removal shifts the later indices. Only the
                // selected arrow shows this mark, and it is the one removed.
                hoveredIndex = -1
                removeSelectedShape()
                return 0
            } else if (region.contains(pointX.toInt(), pointY.toInt())) {
                hoveredIndex = sourceIdx
                selectedIndex = sourceIdx
                // Each offset is the distance from the touch to one edge of the start–end box.
                // Left plus right equals the box width, and top plus bottom equals its height.
                offsetLeft = Math.abs(pointX - left)
                offsetRight = Math.abs(right - pointX)
                offsetTop = Math.abs(pointY - top)
                offsetBottom = Math.abs(bottom - pointY)
                return 3
            }
            iterationIndex += 1
        }
        // No arrow was hit, so the selection and hoveredIndex keep their old values.
        return -1
    }

    /**
     * Writes the path's bounds into rect. Callers pass an ArrowPath's own bounds object so that it
     * is updated in place.
     */
    private fun computePathBounds(path: Path, rect: RectF) {
        path.computeBounds(rect, true)
    }

    /**
     * Rebuilds the path from scratch: it is reset, then ArrowPathRenderer draws the style's shape
     * from the computed points. A null path is skipped, but the points are still computed, so
     * start and end must not be null.
     */
    fun updatePath(path: Path?, start: PointF?, end: PointF?, toolStyleType: ToolType) {
        path?.reset()
        val points = computeArrowPoints(start, end, toolStyleType)
        if (path != null) {
            ArrowPathRenderer.draw(path, toolStyleType, points)
        }
    }

    // Builds the outline points of the arrow: the ends, the control points at both ends
    // and the points at a quarter and three quarters between the control points
    fun computeArrowPoints(start: PointF?, end: PointF?, toolStyleType: ToolType): List<PointF> {
        val list = ArrayList<PointF>()

        // A null start or end fails these casts, so callers must pass both points.
        val dx = (end?.x as Float) - (start?.x as Float)
        val dy = end.y - start.y
        val reverseDx = start.x - end.x
        val reverseDy = start.y - end.y

        val curveRatio = getCurveRatio(toolStyleType)

        // With start (0,0), end (100,0) and ratio 0.05 this gives tailCp1 (95,-5), tailCp3 (95,5),
        // headCp1 (5,5) and headCp2 (5,-5). Each lies near the opposite end, pushed sideways by
        // the ratio times the length.
        val tailCp1 = PointF(start.x + (dx * (1 - curveRatio) + dy * curveRatio), start.y + (dy * (1 - curveRatio) - dx * curveRatio))
        // This is a new PointF holding end's coordinates, not end itself.
        val tailCp2 = PointF(end.x, end.y)

        val tailCp3 = PointF(start.x + (dx * (1 - curveRatio) - dy * curveRatio), start.y + (dy * (1 - curveRatio) + dx * curveRatio))
        val headCp1 = PointF(end.x + (reverseDx * (1 - curveRatio) + reverseDy * curveRatio), end.y + (reverseDy * (1 - curveRatio) - reverseDx * curveRatio))
        val headCp2 = PointF(end.x + (reverseDx * (1 - curveRatio) - reverseDy * curveRatio), end.y + (reverseDy * (1 - curveRatio) + reverseDx * curveRatio))

        val tailHypotenuse = Math.sqrt(Math.pow((tailCp3.x - tailCp1.x).toDouble(), 2.0) + Math.pow((tailCp3.y - tailCp1.y).toDouble(), 2.0))
        // Both ratios come out as exactly 0.25 and 0.75. When start equals end the hypotenuse is 0, and
        // 0/0 makes them and the mid points NaN.
        val tailScaleRatio = tailHypotenuse * 0.25 / tailHypotenuse
        val tailScaleRatio2 = tailHypotenuse * 0.75 / tailHypotenuse

        // The mid points lie a quarter and three quarters of the way from tailCp1 to tailCp3. In
        // the example above they are (95,-2.5) and (95,2.5), and for the head they are (5,2.5) and
        // (5,-2.5).
        val tailMidCp1 = PointF(((1 - tailScaleRatio) * tailCp1.x + tailScaleRatio * tailCp3.x).toFloat(), ((1 - tailScaleRatio) * tailCp1.y + tailScaleRatio * tailCp3.y).toFloat())
        val tailMidCp2 = PointF(((1 - tailScaleRatio2) * tailCp1.x + tailScaleRatio2 * tailCp3.x).toFloat(), ((1 - tailScaleRatio2) * tailCp1.y + tailScaleRatio2 * tailCp3.y).toFloat())

        val headHypotenuse = Math.sqrt(Math.pow((headCp2.x - headCp1.x).toDouble(), 2.0) + Math.pow((headCp2.y - headCp1.y).toDouble(), 2.0))
        val headScaleRatio = headHypotenuse * 0.25 / headHypotenuse
        val headScaleRatio2 = headHypotenuse * 0.75 / headHypotenuse

        val headMidCp1 = PointF(((1 - headScaleRatio) * headCp1.x + headScaleRatio * headCp2.x).toFloat(), ((1 - headScaleRatio) * headCp1.y + headScaleRatio * headCp2.y).toFloat())
        val headMidCp2 = PointF(((1 - headScaleRatio2) * headCp1.x + headScaleRatio2 * headCp2.x).toFloat(), ((1 - headScaleRatio2) * headCp1.y + headScaleRatio2 * headCp2.y).toFloat())

        // ArrowPathRenderer.draw receives the points in this order: start, end, the three tail
        // points, the tail mid points, the head points and the head mid points. Reordering changes
        // what each position holds for the renderer.
        list.add(start)
        list.add(end)
        list.add(tailCp1)
        list.add(tailCp2)
        list.add(tailCp3)
        list.add(tailMidCp1)
        list.add(tailMidCp2)
        list.add(headCp1)
        list.add(headCp2)
        list.add(headMidCp1)
        list.add(headMidCp2)
        return list
    }

    /**
     * Fat and dummy shapes push their control points three times as far sideways as other styles.
     * On a 100-pixel arrow they sit 15 pixels off the line instead of 5.
     */
    fun getCurveRatio(toolStyleType: ToolType): Float {
        when (toolStyleType) {
            ToolType.SHAPE_ARROW_FAT, ToolType.SHAPE_ARROW_DUMMY -> return 0.15f
            else ->
                return 0.05f
        }
    }

    /**
     * Ends the gesture. A newly drawn arrow shorter than minShapeLength on both axes is discarded;
     * otherwise, and after an end-point drag, ensureMinimumLength adjusts it. Drag state is then
     * cleared and mode returns to MODE_NONE.
     */
    override fun onTouchDown(motionEvent: MotionEvent) {
        if (mode == MODE_DRAW) {
            if (!shapes.isEmpty()) {
                // The arrow being drawn is the last one, since onTouchMove appends it.
                val selectedShape = shapes.last()
                if (Math.abs(selectedShape.end.x - selectedShape.start.x) < minShapeLength && Math.abs(selectedShape.end.y - selectedShape.start.y) < minShapeLength) {
                    shapes.removeAt(shapes.size - 1)
                    selectedIndex = -1
                    if (shapes.isEmpty()) hasShape = false
                } else {
                    ensureMinimumLength(selectedShape)
                }
            }
        } else if (mode == MODE_DRAG_END || mode == MODE_DRAG_START) {
            if (!shapes.isEmpty()) {
                if (hoveredIndex > -1 && hoveredIndex < shapes.size) {
                    val match = shapes[hoveredIndex]
                    ensureMinimumLength(match)
                }
            }
        }
        if (mode == MODE_DRAG_START || mode == MODE_DRAG_END || mode == MODE_DRAG_BODY) {
            hoveredIndex = -1
            offsetLeft = 0f
            offsetRight = 0f
            offsetTop = 0f
            offsetBottom = 0f
        }
        mode = MODE_NONE
    }

    // A perfectly horizontal or vertical arrow gets its start shifted by the minimum length
    private fun ensureMinimumLength(match: ArrowPath) {
        // x is checked first, so a zero-length arrow moves only horizontally. With start (50,0),
        // end (50,100) and a minimum of 10, start becomes (40,0).
        if (Math.abs(match.end.x - match.start.x) == 0f) {
            match.start.x -= minShapeLength
        } else {
            if (Math.abs(match.end.y - match.start.y) == 0f) {
                match.start.y -= minShapeLength
            }
        }
        updatePath(match.path, match.start, match.end, match.toolStyleType)
        updatePath(match.dummyPath, match.start, match.end, ToolType.SHAPE_ARROW_DUMMY)
        computePathBounds(match.path, match.bounds)
    }

    override fun setColor(color: Int) {
        // Only the stored colour changes. draw reads each arrow's colour when painting, so the
        // paints need no update here.
        currentColor = color
        // The new colour also goes to the selected arrow, besides arrows drawn later.
        if (selectedIndex > -1) {
            shapes[selectedIndex].color = color
        }
    }

    override fun isActive(): Boolean {
        return hasShape
    }

    /**
     * Turning editing off also drops the selection, so a later setColor or style change leaves
     * existing arrows unchanged.
     */
    override fun setEditable(editable: Boolean) {
        selectionVisible = editable
        if (!editable) {
            selectedIndex = -1
        }
    }


    /**
     * Fills the adapter with the given styles and marks toolStyleType, then shows the popup at the
     * view's coordinates plus the offsets.
     */
    fun showPopup(xOffset: Int, yOffset: Int, iconIds: List<Pair<ToolType, Int>>, toolStyleType: ToolType) {
        styleMenuAdapter?.setIcons(iconIds)

        styleMenuAdapter?.setSelectedTool(toolStyleType)
        styleMenuAdapter?.notifyDataSetChanged()

        var locY = annotateView.getViewCoordinates().second.toInt() + yOffset
        // popupView.height is 0 until the popup has been laid out once, so it is measured here.
        popupView?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.makeMeasureSpec(annotateView.height, View.MeasureSpec.AT_MOST))
        val popupHeight = popupView?.measuredHeight as Int

        // Open the popup above the anchor when it would not fit below it
        if (yOffset + popupHeight > annotateView.height) {
            // For example, a yOffset of 900, a popup 300 high and a view 1000 high give 1200 >
            // 1000, so the popup's top moves up 300 to end at the touch row.
            locY -= popupHeight
        }

        popupWindow?.showAtLocation(annotateView, Gravity.NO_GRAVITY, annotateView.getViewCoordinates().first.toInt() + xOffset, locY)
    }
}
