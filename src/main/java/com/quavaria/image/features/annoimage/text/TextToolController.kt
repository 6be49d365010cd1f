/*
 * Implements an annotation tool on an AnnotateView where the user drags out rectangular text
 * boxes, types text into them, and moves, resizes, restyles, recolors or deletes them. The touch
 * callbacks drive a small state machine. onTouchStart hit-tests existing boxes from the topmost
 * down and picks move or resize. onTouchMove starts a new box when nothing was hit, and onTouchUp
 * applies the event point to the held box. onTouchDown then rebuilds layouts, discards too-small
 * new boxes and returns to idle. computeLayouts fits the text size to a box, and draw renders each
 * box through StaticLayouts built on the controller's shared text paints. A style popup and a
 * text-entry dialog edit the box tracked by activeIndex.
 */
package com.quavaria.image.features.annoimage.text

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Typeface
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.widget.PopupWindow
import app.analytics.AnalyticsEventFactory
import app.analytics.AnalyticsEventRelay
import com.quavaria.image.R
import com.quavaria.image.core.countWords
import com.quavaria.image.core.distanceBetween
import com.quavaria.image.core.drawMarker
import com.quavaria.image.core.isInBoundingRatio
import com.quavaria.image.core.selectIfEqual
import com.quavaria.image.features.annoimage.AnnotateTool
import com.quavaria.image.features.annoimage.AnnotateView
import com.quavaria.image.features.annoimage.SubToolAdapter
import com.quavaria.image.features.annoimage.ToolResources
import com.quavaria.image.features.annoimage.ToolType
import com.quavaria.image.features.annoimage.drawAnchorCircles
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * mToolStyleType is the style given to each new box and changes through setToolStyle; listener may
 * be null, in which case style changes are not reported.
 */
internal class TextToolController(
        internal val mView: AnnotateView,
        private var mToolStyleType: ToolType,
        private val listener: AnalyticsEventRelay?)
    : AnnotateTool {

    /**
     * The resources of this view
     */
    private val resources: Resources = mView.resources

    /**
     * Dimensions read once in init. anchorRadius sizes the corner handles and icons, and
     * iconOffset lifts the icons above the top edge. touchThreshold widens every hit zone beyond
     * anchorRadius, minShapeLength is passed to isInBoundingRatio to reject small boxes, and
     * textWidthPadding is the horizontal space kept free beside the text.
     */
    private val anchorRadius: Float
    private val iconOffset: Float
    private val touchThreshold: Float
    private val minShapeLength: Float
    private val textWidthPadding: Float

    /**
     * Created in setupStylePopup with square bounds of twice anchorRadius; null if the drawable
     * cannot be created, and drawMarker then receives null.
     */
    private var settingsIcon: VectorDrawableCompat? = null
    private var deleteIcon: VectorDrawableCompat? = null

    /**
     * The context for this view
     */
    private val context: Context = mView.context
    /**
     * Defaults replaced by string resources in init; promptText is the placeholder text of each
     * new box, and showTextDialog compares against it to open the editor empty.
     */
    private var promptText = "Double Tap to enter text"
    private var hintText = "Enter Text"
    private var positiveButtonText = "Done"

    /**
     * strokePaint takes the drawn box's color; the highlight and outline paints draw the selection
     * frame and handles.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val anchorOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val outerOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val innerOutlinePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The StaticLayouts are built with textPaint and textStrokePaint, so any size or color set on
     * these paints later also changes how existing layouts draw; textFillPaint paints the box
     * background for TEXT_FILL.
     */
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val textStrokePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val textFillPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    //region editing state
    private val stateMove = 1
    /**
     * Gesture states: create while a new box is being dragged out, move or resize after a box is
     * hit, and idle once onTouchDown ends the gesture.
     */
    private val stateCreate = 2
    private val stateResize = 3
    private val stateIdle = 0
    private var state = stateIdle
    /**
     * Part of the box that onTouchStart hit: 1 to 4 are the corners, 5 the settings icon, -1 none;
     * onTouchUp moves a corner only for 1 to 4.
     */
    private var handleIndex = -1
    //endregion

    private var dragOffsetLeft = 0f
    /**
     * Distances from the touch point to each edge, taken when a box interior is hit, so a moved
     * box keeps the grab point under the finger.
     */
    private var dragOffsetTop = 0f
    private var dragOffsetRight = 0f
    private var dragOffsetBottom = 0f

    /**
     * Color for new boxes, also applied to the active box by setColor.
     */
    private var selectedColor = Color.parseColor("#FFF44336")

    /**
     * Horizontal padding around the dialog's EditText; 10 stays only if init does not replace it.
     */
    private var editPadding: Int = 10
    private val halfWidth: Int
    private val twelfthWidth: Int

    /**
     * A list of shapes in this view. A list type gives us the ability to
     * access a shape by its index.
     */
    internal var shapes: MutableList<TextToolShape> = mutableListOf()

    /**
     * @see setEditable
     */
    private var selectionVisible: Boolean = false

    /**
     * The index of the active shape, -1 if there is none.
     */
    internal var activeIndex: Int = -1

    /**
     * Container for the popup menu to select tool style
     */
    internal var stylePopup: PopupWindow? = null

    /**
     * Box held by the current gesture, which onTouchUp edits; onTouchDown resets it for move and
     * resize, unlike activeIndex, which persists to drive the selection frame and the color, style
     * and text edits.
     */
    private var selectedIndex = -1
    /**
     * Most recent box added by onTouchMove.
     */
    private var activeShape: TextToolShape? = null
    /**
     * Backs isActive; set when a box is added and cleared when the last box is removed.
     */
    private var hasShapes = false
    /**
     * Growth step for the text size in computeLayouts, and also the size it starts from.
     */
    private val textSizeStep = 2.0F
    /**
     * Holds the subscription to the popup's style selections.
     */
    private val subscriptions = CompositeSubscription()
    private var styleAdapter: SubToolAdapter? = null
    private var popupListView: ListView? = null
    private var styleOptions: Observable<Pair<ToolType, Int>>? = null
    private var popupView: View? = null

    private var alertDialogBuilder: AlertDialog.Builder? = null

    private fun removeActiveShape() {
        // The size is read before removal, so a value of 1 means the list is now empty.
        val sizeBeforeRemoval = shapes.size
        // No-op when nothing is active or the index is past the end; otherwise the active box is
        // dropped and no box stays active.
        if (activeIndex >= 0 && sizeBeforeRemoval > activeIndex) {
            shapes.removeAt(activeIndex)
            activeIndex = -1
            if (sizeBeforeRemoval == 1) hasShapes = false
        }
    }

    /**
     * The dimensions must be read before setupStylePopup runs, since it sizes the icons from
     * anchorRadius.
     */
    init {
        this.anchorRadius = resources.getDimension(R.dimen.anchor_shape_radius)
        this.iconOffset = resources.getDimension(R.dimen.anchor_icon_offset)
        this.touchThreshold = resources.getDimension(R.dimen.tool_touch_threshold)
        this.minShapeLength = resources.getDimension(R.dimen.min_shape_length_threshold)
        this.textWidthPadding = resources.getDimension(R.dimen.text_tool_width_padding)


        strokePaint.apply {
            isDither = true
            color = selectedColor
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.text_tool_stroke_style_stroke_width)
        }

        highlightPaint.apply {
            color = Color.WHITE
        }

        anchorOutlinePaint.apply {
            isDither = true
            isAntiAlias = true
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.anchor_outline_stroke_width)
        }

        outerOutlinePaint.apply {
            isDither = true
            isAntiAlias = true
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.rectangular_outer_outline_stroke_width)
        }

        innerOutlinePaint.apply {
            isDither = true
            isAntiAlias = true
            color = Color.BLACK
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.rectangular_inner_outline_stroke_width)
        }

        // One typeface is shared by the fill and outline text paints so both layouts render the
        // same glyphs.
        val defaultTypeface = createTypeface()

        textPaint.apply {
            isDither = true
            isAntiAlias = true
            typeface = defaultTypeface
        }

        textStrokePaint.apply {
            isDither = true
            isAntiAlias = true
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = resources.getDimension(R.dimen.text_tool_text_stroke_width)
            typeface = defaultTypeface
        }

        textFillPaint.apply {
            isDither = true
            isAntiAlias = true
            color = selectedColor
        }

        // Example: for a 1080 px wide display, halfWidth is 540 and twelfthWidth is 1080 / 6 / 2 =
        // 90.
        halfWidth = (mView.getMDisplayMetrics()?.widthPixels as Int) / 2
        twelfthWidth = (mView.getMDisplayMetrics()?.widthPixels as Int) / 6/2

        if (context != null) {
            promptText = resources.getString(R.string.text_tool_prompt)
            positiveButtonText = context.resources.getString(R.string.text_input_alert_dialog_positive_button)
            hintText = resources.getString(R.string.text_input_alert_dialog_hint)
            editPadding = resources.getDimension(R.dimen.edit_text_padding).toInt()
        }
        // This builder is kept and reused by every showTextDialog call, themed with
        // TextToolAlertDialog.
        alertDialogBuilder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.TextToolAlertDialog))

        setupStylePopup()
    }

    private fun createTypeface() : Typeface {


        return when(Locale.getDefault().language){
            // Chinese, Japanese, Korean, Hindi and Thai locales get the Noto Serif bold font;
            // every other language gets Roboto bold.
            Locale.CHINESE.language, Locale.JAPANESE.language, Locale.KOREAN.language, "hi", "th"
                ->
                ResourcesCompat.getFont(mView.context, R.font.noto_serif_bold)
            else-> ResourcesCompat.getFont(mView.context, R.font.roboto_bold)
        }
    }

    /**
     * Setup the popup window menu and view
     */
    private fun setupStylePopup() {
        /* Create the adapter for popup view */
        styleAdapter = SubToolAdapter(context, listOf(), mToolStyleType)
        // The adapter starts with no icons; showStylePopup fills it with the variants for the
        // tapped box each time it opens.
        styleAdapter?.setSelectedColor(mView.getDarkMutedColor())

        /* Create the popup view for the menu to attach to */
        popupView = LayoutInflater
                .from(context)
                .inflate(R.layout.layout_tool_style_popup_menu, null, false)

        popupListView = popupView?.findViewById(R.id.popup_list_view)
        popupListView?.adapter = styleAdapter

        /* Create and set style popup window */
        stylePopup = PopupWindow(
                popupView,
                resources.getDimension(R.dimen.style_popup_width).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true)

        /* Observable for popup window item clicks */
        styleOptions = styleAdapter?.getToolSelections()

        // A chosen style is applied on the main thread to new boxes and to the active box, then
        // the popup closes and the view redraws.
        subscriptions.add(styleOptions
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe { selection ->
                    setToolStyle(selection.first)
                    stylePopup?.dismiss()
                    mView.invalidate()
                })

        settingsIcon = VectorDrawableCompat
                .create(mView.context.resources, R.drawable.ic_settings_black_24dp, null)
        deleteIcon = VectorDrawableCompat
                .create(mView.context.resources, R.drawable.ic_delete_annotation_black_24dp, null)

        // anchorRadius is truncated before doubling, so a radius of 12.6 gives icons 24 px square.
        val size = anchorRadius.toInt() * 2

        settingsIcon?.setBounds(0, 0, size, size)
        deleteIcon?.setBounds(0, 0, size, size)
    }

    /**
     * Reports the number of boxes currently held.
     */
    override fun getToolType(): Int = shapes.size

    /**
     * Drops every box and the selection, so isActive turns false.
     */
    override fun clear() {
        shapes.clear()
        activeIndex = -1
        hasShapes = false
    }

    override fun isActive() = hasShapes
    fun isSelectionVisible() = selectionVisible

    /**
     * Boxes are drawn in list order, so later ones cover earlier ones; onTouchStart hit-tests in
     * the reverse order so the visible top box wins.
     */
    override fun draw(canvas: Canvas) {
        var i = 0
        while (i < shapes.size){
            val shape = shapes[i]

            val left = min(shape.start.x, shape.end.x)
            val right = max(shape.start.x, shape.end.x)
            val top = min(shape.start.y, shape.end.y)
            val bottom = max(shape.start.y, shape.end.y)
            val width = abs(shape.end.x - shape.start.x)
            val height = abs(shape.end.y - shape.start.y)

            // A box whose end x or y is exactly 0 is skipped, as is one flagged by
            // isInBoundingRatio against minShapeLength, the same test onTouchDown uses to discard
            // a new box.
            if (shape.end.x != 0f && shape.end.y != 0f && !isInBoundingRatio(width, height, minShapeLength)) {
                strokePaint.color = shape.color
                // In TEXT_STROKE the fill text takes the box color and the outline drawn over it
                // is white, or black on a white box; in every other style the text is white, or
                // black when the box is white. Example: a red TEXT_FILL box draws a red rectangle
                // with white text.
                textPaint.color = if (shape.toolStyleType == ToolType.TEXT_STROKE)
                    shape.color else if (shape.color == Color.WHITE) Color.BLACK else Color.WHITE
                // The box's fitted size is reapplied because the paints are shared by every layout
                // and hold whatever size was set last.
                textPaint.textSize = shape.textSize
                textStrokePaint.textSize = shape.textSize
                textFillPaint.color = shape.color
                textStrokePaint.color = if (shape.toolStyleType == ToolType.TEXT_FILL)
                    textPaint.color else if (shape.color == Color.WHITE) Color.BLACK else Color.WHITE

                if (shape.toolStyleType == ToolType.TEXT_FILL)
                    canvas.drawRect(left, top, right, bottom, textFillPaint)
                canvas.save()
                // Text starts half the padding in from the left edge, matching the width
                // computeLayouts subtracts.
                canvas.translate(left + textWidthPadding / 2, top)
                shape.staticLayout.draw(canvas)
                // The outline layout is drawn over the fill layout only in TEXT_STROKE.
                if (shape.toolStyleType == ToolType.TEXT_STROKE)
                    shape.strokeStaticLayout.draw(canvas)
                canvas.restore()
                // The frame, handles and icons appear only on the active box while the selection
                // is visible.
                if (activeIndex == i && isSelectionVisible()) {
                    val markerColor = selectIfEqual(shape.color, Color.WHITE,
                            Color.BLACK)

                    // The white outer frame is drawn first and the black inner frame over it; the
                    // anchor circles likewise get their outline before the white fill.
                    canvas.drawRect(left, top, right,
                            bottom, outerOutlinePaint)
                    canvas.drawRect(left, top, right,
                            bottom, innerOutlinePaint)
                    drawAnchorCircles(canvas, left, right, top, bottom, anchorRadius,
                            anchorOutlinePaint)
                    drawAnchorCircles(canvas, left, right, top, bottom, anchorRadius,
                            highlightPaint)

                    // The settings icon sits at the top left corner and the delete icon at the top
                    // right; onTouchStart hit-tests them at that corner's x and top minus
                    // iconOffset.
                    drawMarker(canvas, left, top, settingsIcon,
                            highlightPaint, markerColor, anchorRadius, iconOffset)
                    drawMarker(canvas, right, top, deleteIcon,
                            highlightPaint, markerColor, anchorRadius, iconOffset)
                }
            }

            i++
        }
    }

    /**
     * Allow the end user to set if shapes are editable.
     *
     * @param editable true to show the selection of the active shape,
     * false to hide it and clear the active shape
     */
    override fun setEditable(editable: Boolean) {
        // Hiding the selection also drops the active shape, so draw shows no handles until a
        // shape is touched again.
        selectionVisible = editable
        if (!editable) {
            activeIndex = -1
        }
    }

    /**
     * Ends a gesture. In create or resize the active box's layouts are first rebuilt for its new
     * size. A new box that came out too small is then removed, and the state always returns to
     * idle.
     */
    override fun onTouchDown(event: MotionEvent) {
        when(state) {
            stateResize, stateCreate -> {
                if (activeIndex > -1 && selectedIndex < shapes.size && !shapes.isEmpty()) {
                    val shape = shapes[activeIndex]
                    val layouts = computeLayouts(shape)

                    shape.staticLayout = layouts.first
                    shape.strokeStaticLayout = layouts.second
                }
            }
        }

        when (state) {
            stateMove, stateResize -> {
                // Move and resize only forget which box and handle were held; the box stays
                // active.
                selectedIndex = -1
                handleIndex = -1
            }

            stateCreate -> { // If shape is of little area, trash shape.
                if (!shapes.isEmpty()) {
                    val shape = shapes.last()
                    val width = Math.abs(shape.end.x - shape.start.x)
                    val height = Math.abs(shape.end.y - shape.start.y)
                    // Only the last box is checked, since onTouchMove appends each new box at the
                    // end.
                    if (isInBoundingRatio(width, height, minShapeLength)) {
                        shapes.removeAt(shapes.size - 1)
                        activeIndex = -1
                        if (shapes.isEmpty()) hasShapes = false
                    }
                }
            }

            stateIdle -> {
            }
        }
        state = stateIdle
    }

    /**
     * Hit-tests from the topmost box down and stops at the first match, returning true when a box
     * or one of its controls was hit. On false the state is left untouched, so a following
     * onTouchMove starts a new box. Any open style popup closes on every touch.
     */
    override fun onTouchStart(event: MotionEvent, context: Context): Boolean {
        val x = event.x
        val y = event.y
        val point = PointF(x, y)
        stylePopup?.isShowing
        stylePopup?.dismiss()

        val iterator = shapes.asReversed().iterator()

        var index = 0
        while (iterator.hasNext()) {
            val shape = iterator
                    .next()

            val left = Math.min(shape.start.x, shape.end.x)
            val right = Math.max(shape.start.x, shape.end.x)
            val top = Math.min(shape.start.y, shape.end.y)
            val bottom = Math.max(shape.start.y, shape.end.y)
            // Maps the reversed position back to an index in shapes: with 3 boxes, the first one
            // checked (index 0) is positiveIndex 2.
            val positiveIndex = shapes.size - 1 - index

            val leftTopDist = distanceBetween(PointF(left, top),
                    point)
            val rightTopDist = distanceBetween(PointF(right, top),
                    point)
            val leftBottomDist = distanceBetween(PointF(left, bottom),
                    point)
            val rightBottomDist = distanceBetween(PointF(right, bottom),
                    point)

            val settingsIconDist = distanceBetween(PointF(
                    left,
                    top - iconOffset),
                    point)

            val deleteIconDist = distanceBetween(PointF(
                    right,
                    top - iconOffset),
                    point)
            // Corners are tested before the icons and the interior; each hit zone is a circle of
            // radius anchorRadius plus touchThreshold, e.g. 12 + 8 = 20 px around its point.
            if (leftTopDist < anchorRadius + touchThreshold) {
                state = stateResize
                selectedIndex = positiveIndex
                activeIndex = positiveIndex
                handleIndex = 1 // top left
                return true

            } else if (rightTopDist < anchorRadius + touchThreshold) {
                state = stateResize
                selectedIndex = positiveIndex
                activeIndex = positiveIndex
                handleIndex = 2 // Top Right
                return true

            } else if (leftBottomDist < anchorRadius + touchThreshold) {
                state = stateResize
                selectedIndex = positiveIndex
                activeIndex = positiveIndex
                handleIndex = 3 // Bottom Left
                return true

            } else if (rightBottomDist < anchorRadius + touchThreshold) {
                state = stateResize
                selectedIndex = positiveIndex
                activeIndex = positiveIndex
                handleIndex = 4 // Bottom Right
                return true
            } else if (settingsIconDist < anchorRadius + touchThreshold) {
                // The settings icon uses the resize state with handle 5, so onTouchUp only
                // rewrites the box in normalized order. The popup opens at the icon, listing the
                // variants of the box's style parent.
                state = stateResize
                selectedIndex = positiveIndex
                activeIndex = positiveIndex
                handleIndex = 5 // Style settings icon above the top left corner
                showStylePopup(left.toInt(), top.toInt() - iconOffset.toInt(),
                        ToolResources.getStyleVariants(shape.toolStyleType.parent), shape.toolStyleType)

                return true
            } else if (deleteIconDist < anchorRadius + touchThreshold && positiveIndex == activeIndex) {
                // Deletion needs the box to be active already, so a tap where an unselected box's
                // icon would be does not remove it.
                state = stateResize
                activeIndex = positiveIndex
                selectedIndex = -1
                removeActiveShape()
                return true
            } else if (x > left && x < right && y > top && y < bottom) {
                // Comparisons are strict, so a touch exactly on an edge is not inside.
                state = stateMove
                selectedIndex = positiveIndex
                dragOffsetLeft = Math.abs(x - left)
                dragOffsetRight = Math.abs(right - x)
                dragOffsetTop = Math.abs(y - top)
                dragOffsetBottom = Math.abs(bottom - y)
                activeIndex = positiveIndex
                return true
            }
            index++
        }
        return false
    }


    /**
     * Applies the event point to the box held by the gesture: a move shifts the whole box and a
     * resize replaces one corner. With no valid held box, a create gesture stretches the newest
     * box's end to the point.
     */
    override fun onTouchUp(event: MotionEvent) {
        val x = event.x
        val y = event.y
        when {
            selectedIndex in 0..(shapes.size - 1) && !shapes.isEmpty() -> {
                val shape = shapes[selectedIndex]
                when(state) {
                    stateMove -> {
                        // Example: a box spanning x 100 to 300 grabbed at x 150 has offsets 50 and
                        // 150; with the finger at x 400 it spans 350 to 550. Start also ends up at
                        // the top left and end at the bottom right.
                        shape.start.x = x - dragOffsetLeft
                        shape.end.x = x + dragOffsetRight
                        shape.start.y = y - dragOffsetTop
                        shape.end.y = y + dragOffsetBottom

                    }
                    // The bounds are normalized first, then the dragged corner is replaced.
                    // Dragging past the opposite corner swaps the order of start and end, which
                    // draw absorbs with min and max.
                    stateResize -> {
                        var left = Math.min(shape.start.x, shape.end.x)
                        var right = Math.max(shape.start.x, shape.end.x)
                        var top = Math.min(shape.start.y, shape.end.y)
                        var bottom = Math.max(shape.start.y, shape.end.y)

                        // Handle 5 matches no branch, so the box is only rewritten in normalized
                        // order.
                        when (handleIndex) {
                            // 1 top left
                            1 -> {
                                left = x
                                top = y
                            }
                            // 2 top right
                            2 -> {
                                top = y
                                right = x
                            }
                            // 3 bottom left
                            3 -> {
                                bottom = y
                                left = x
                            }
                            // 4 bottom right
                            4 -> {
                                bottom = y
                                right = x
                            }
                        }
                        shape.start.x = left
                        shape.start.y = top
                        shape.end.x = right
                        shape.end.y = bottom
                    }
                }

            }
            // Reached only when no valid box is held; the start point stays where onTouchMove
            // placed it.
            state == stateCreate -> {
                if (!shapes.isEmpty()) {
                    val shape = shapes.last()

                    shape.end.x = x
                    shape.end.y = y
                }
            }
        }

    }

    /**
     * In any state but move or resize, appends a new box whose start and end are both the event
     * point, makes it active and enters create. Its first layouts are built with width 0, so the
     * prompt text does not show until computeLayouts runs in onTouchDown.
     */
    override fun onTouchMove(event: MotionEvent) {
        when(state) {
            stateMove, stateResize -> { }
            else -> {
                state = stateCreate
                activeShape = null

                // The default size is set on the shared paint; computeLayouts later overwrites it.
                textPaint.textSize = resources.getDimension(R.dimen.text_tool_default_text_size)
                val layouts = createLayouts(promptText, 0)
                val shape = TextToolShape(
                        PointF(event.x, event.y),
                        PointF(event.x, event.y),
                        selectedColor,
                        promptText,
                        layouts.first,
                        layouts.second,
                        0f,
                        toolStyleType = mToolStyleType)
                activeShape = shape
                /* Start out with an empty text view, until the user specifies text */
        /* Use the active shape to redraw */
                shapes.add(shape)
                activeIndex = shapes.size - 1
                hasShapes = true
            }
        }
    }

    /**
     * Changes the style for new boxes, reports it through listener when one is set, and restyles
     * the active box; the layouts need no rebuild since draw reads the style each time.
     */
    internal fun setToolStyle(style: ToolType) {
        this.mToolStyleType = style
        /* Send out event that tool style changed */
        listener?.send(AnalyticsEventFactory.toolStyleChanged(mToolStyleType))

        if (activeIndex > -1) {
            shapes[activeIndex].toolStyleType = mToolStyleType
        }
    }

    /**
     * Drops the selection only; boxes and gesture state remain.
     */
    override fun finish() {
        activeIndex = -1
    }

    /**
     * Sets the color for new boxes and recolors the active one; nothing is redrawn here.
     */
    override fun setColor(color: Int) {
        selectedColor = color

        if (activeIndex > -1) {
            shapes[activeIndex].color = color
        }
    }

    /**
     * Finds the topmost box containing the event point and makes it active. It prepares a move
     * exactly as onTouchStart does for an interior hit, then opens the text editor on that box's
     * text. A point inside no box changes nothing.
     */
    fun selectAt(event: MotionEvent) {
        val x = event.x
        val y = event.y

        shapes.asReversed()
        .forEachIndexed { index, shape ->
        val left = Math.min(shape.start.x, shape.end.x)
        val right = Math.max(shape.start.x, shape.end.x)
        val top = Math.min(shape.start.y, shape.end.y)
        val bottom = Math.max(shape.start.y, shape.end.y)
        val position = shapes.size - 1 - index
        if (x > left && x < right && y > top && y < bottom) {
            state = stateMove
            selectedIndex = position
            dragOffsetLeft = Math.abs(x - left)
            dragOffsetRight = Math.abs(right - x)
            dragOffsetTop = Math.abs(y - top)
            dragOffsetBottom = Math.abs(bottom - y)
            activeIndex = position

            showTextDialog(shape.text)
            // forEachIndexed is inline, so this return leaves selectAt itself and lower boxes are
            // not checked.
            return //breake
        }}
    }

    /**
     * Fills the adapter with the given style variants and marks the current one. It then shows the
     * popup at x, y shifted by the offsets from mView.getViewCoordinates.
     */
    fun showStylePopup(x: Int, y: Int, iconIds: List<Pair<ToolType,Int>>, toolStyleType: ToolType) {
        /* Reset the adapter and select the current style */
        styleAdapter?.setIcons(iconIds)
        styleAdapter?.setSelectedTool(toolStyleType)
        styleAdapter?.notifyDataSetChanged()

        val (xOffset, yOffset) = mView.getViewCoordinates()

        /* Calculate a new offset if the menu will be clipped */
        var offset = yOffset + y
        // Height is measured with the view height as its limit; if the popup would pass the bottom
        // it opens above y. Example: view height 1000, y 900, popup 300 tall: 1200 > 1000, so it
        // shows at yOffset + 600.
        popupView?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.makeMeasureSpec(mView.height, View.MeasureSpec.AT_MOST))
        // popupView is set by setupStylePopup during init, which the non-null assertions rely on.
        if(y + popupView!!.measuredHeight > mView.height) {
            offset -= popupView!!.measuredHeight
        }

        /* Show the popup at specific coordinates */
        stylePopup?.showAtLocation(mView, Gravity.NO_GRAVITY, xOffset + x, offset)
    }

    /**
     * The annotation silences lint's RestrictedApi check for the calls in this method.
     */
    @SuppressLint("RestrictedApi")
    private fun showTextDialog(text: String) {

        // A new EditText is built on each call; the multi-line flag lets the entry span several
        // lines.
        val editText = EditText(context)
        editText.setTextColor(Color.BLACK)
        editText.setBackgroundColor(Color.TRANSPARENT)
        editText.hint = hintText
        editText.setHintTextColor(Color.GRAY)
        editText.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE
        editText.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
        // The placeholder is not offered as editable text, so a fresh box opens with an empty
        // field showing the hint.
        if (text == promptText) {
            editText.setText("")
        }else {
            editText.setText(text)
        }
        // The shared builder receives this call's EditText and button handler, replacing those
        // from earlier calls.
        alertDialogBuilder?.let { builder ->
            builder.setView(editText, editPadding, 0, editPadding, 0)
            builder.setPositiveButton(positiveButtonText) { _, _ ->
                /* Apply the entered text to the active shape */
                if (activeIndex > -1) {
                    // The click applies to whichever box is active when the button is pressed,
                    // then refits the text to the box and redraws.
                    val shape = shapes[activeIndex]
                    shape.text = editText.text.toString()
                    val layouts = computeLayouts(shape)
                    shape.staticLayout = layouts.first
                    shape.strokeStaticLayout = layouts.second
                    mView.invalidate()
                }
            }
        }
        // The keyboard is requested visible as soon as the dialog shows.
        alertDialogBuilder?.show()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * Builds centered fill and outline layouts from the shared paints' current sizes, with line
     * spacing multiplier 1, no extra spacing and no font padding, so the height covers just the
     * lines.
     */
    private fun createLayouts(text: String, width: Int): Pair<StaticLayout, StaticLayout> {
        val validText = if (width == 0) "" else text
        val staticLayout = StaticLayout(validText, textPaint, width,
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)
        val strokeLayout = StaticLayout(validText, textStrokePaint, width,
                Layout.Alignment.ALIGN_CENTER, 1f, 0f, false)

        return Pair(staticLayout, strokeLayout)
    }

    /**
     * Finds a text size so the layout fills the box height but does not exceed it at the padded
     * width. It grows from textSizeStep in steps of textSizeStep while the layout is shorter than
     * the box, then shrinks by 0.5 until it fits. Example: if size 60 first reaches a 100 px box,
     * 59.5, 59 and so on are tried until the layout is 100 px tall or less.
     */
    internal fun computeLayouts(shape: TextToolShape): Pair<StaticLayout, StaticLayout>  {
        val width = Math.abs(shape.start.x - shape.end.x).toInt()
        val height = Math.abs(shape.start.y - shape.end.y)
        // Half the padding goes on each side, matching the left + textWidthPadding / 2 offset in
        // draw. A box narrower than the padding gets width 0, which createLayouts turns into an
        // empty layout.
        val safeWidth = (width - textWidthPadding.toInt()).coerceIn(0, Int.MAX_VALUE)
        textPaint.textSize = textSizeStep
        textStrokePaint.textSize = textSizeStep
        var resizedLayouts = createLayouts(shape.text, safeWidth)
        var textLayout = resizedLayouts.first
        var layoutHeight = textLayout.height
        // With one word, growing stops once it wraps and shrinking goes on until it is back on one
        // line, so the loops end only with that word on a single line.
        val multipleWords = countWords(shape.text) > 1
        /* Grow the text until it fills the shape's height */
        while (layoutHeight < height && (multipleWords || textLayout.lineCount == 1)) {
            textPaint.textSize = textPaint.textSize + textSizeStep
            textStrokePaint.textSize = textStrokePaint.textSize + textSizeStep
            resizedLayouts = createLayouts(shape.text, safeWidth)
            textLayout = resizedLayouts.first
            layoutHeight = textLayout.height
        }

        /* Shrink the text until it fits the shape again */
        while (layoutHeight > height || (!multipleWords && textLayout.lineCount > 1)) {
            // Clamped at 0 so the size cannot go negative.
            textPaint.textSize = (textPaint.textSize - .5).coerceIn(0.0, Double.MAX_VALUE).toFloat()
            textStrokePaint.textSize = (textStrokePaint.textSize - .5).coerceIn(0.0, Double.MAX_VALUE).toFloat()
            resizedLayouts = createLayouts(shape.text, safeWidth)
            textLayout = resizedLayouts.first
            layoutHeight = textLayout.height
        }
        // The fitted size is stored because draw reapplies it to both paints before drawing. Both
        // paints hold the last size tried here.
        shape.textSize = textPaint.textSize
        // These are the layouts built at the final size; callers store them on the box.
        return resizedLayouts

    }
}
