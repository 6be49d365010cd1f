/*
 * Stateless geometry and drawing helpers for the annotation shapes. They cover distances, bounding
 * boxes and hit tests on touch points, the overlap of rectangles, word counts, and the round marks
 * drawn beside a shape. drawMarker draws straight onto the canvas it is given.
 */
package com.quavaria.image.core

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import com.quavaria.image.features.annoimage.ToolType
import com.quavaria.image.features.annoimage.shape.ShapeRange

/** Straight-line distance between two points. */
fun distanceBetween(first: PointF, second: PointF): Float =
        Math.hypot((first.x - second.x).toDouble(), (first.y - second.y).toDouble()).toFloat()

/**
 * A shape's settings or delete mark: a disc of [radius] filled with [fillPaint], centred [iconOffset]
 * above (x, y), with [icon] inside it tinted in [color].
 */
fun drawMarker(canvas: Canvas, x: Float, y: Float, icon: Drawable?, fillPaint: Paint, color: Int,
               radius: Float, iconOffset: Float) {
    val centerY = y - iconOffset
    canvas.drawCircle(x, centerY, radius, fillPaint)
    icon?.run {
        // The icon fills the disc's square, with its edges truncated to whole pixels. setBounds
        // and setTint change the drawable object itself, so a drawable shared by several marks
        // keeps the values of the last call.
        setBounds((x - radius).toInt(), (centerY - radius).toInt(), (x + radius).toInt(), (centerY + radius).toInt())
        setTint(color)
        draw(canvas)
    }
}

/** [replacement] where [value] equals [match], else [value]: keeps a mark visible on a shape of its own colour. */
fun selectIfEqual(value: Int, match: Int, replacement: Int): Int = if (value == match) replacement else value

/** True when a shape of this width and height fits in a square of [minLength]: too small to keep. */
fun isInBoundingRatio(width: Float, height: Float, minLength: Float): Boolean =
        Math.abs(width) < minLength && Math.abs(height) < minLength

/** The box spanned by two drag points, whatever their order. */
fun makeBoundingBox(start: PointF, end: PointF): ShapeRange = ShapeRange(
        Math.min(start.x, end.x).toInt(), Math.max(start.x, end.x).toInt(),
        Math.min(start.y, end.y).toInt(), Math.max(start.y, end.y).toInt())

/**
 * Every edge is inclusive. When left is greater than right, or top greater than bottom, the range
 * is empty and no point is inside.
 */
fun isPointInRect(point: PointF, left: Float, right: Float, top: Float, bottom: Float): Boolean =
        point.x in left..right && point.y in top..bottom

/** How much of this rectangle lies inside [other], in percent of this rectangle's area. */
fun Rect.intersectionPercent(other: Rect): Int {
    val overlap = Rect()
    val area = width() * height()
    if (area <= 0 || !overlap.setIntersect(this, other)) {
        return 0
    }
    // Integer division truncates: a 100 x 100 rectangle overlapped by 50 x 30 gives 1500 * 100 /
    // 10000 = 15. A zero-area rectangle or no overlap gives 0.
    return overlap.width() * overlap.height() * 100 / area
}

/**
 * A run of whitespace counts once, and the empty pieces left by blank text are dropped, so blank
 * text gives 0 and " two  words " gives 2.
 */
fun countWords(text: String): Int = text.trim().split(Regex("\\s+")).count { it.isNotEmpty() }

/** The hide styles, pixelate and blur, paint from the photo's own pixels. */
fun ToolType.usesSourceBitmap(): Boolean = when (this) {
    // Any other tool gives false, HIDE_RECTANGLE among them.
    ToolType.HIDE_RECTANGLE_PIXELATE, ToolType.HIDE_RECTANGLE_BLUR,
    ToolType.HIDE_CIRCLE_PIXELATE, ToolType.HIDE_CIRCLE_BLUR,
    ToolType.HIDE_FREEFORM_PIXELATE, ToolType.HIDE_FREEFORM_BLUR -> true
    else -> false
}
