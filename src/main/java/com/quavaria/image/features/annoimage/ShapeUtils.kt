/*
 * Geometry helpers for circular shapes and their corner anchors. fitCircleToRange trims the longer
 * side of a range in place to make it square, then passes the edges to setCircleBounds, which sets
 * the shape's center, radius and edges. The anchor functions draw one circle of the given radius
 * at each of the four corners, and they do nothing when the canvas is null.
 */
package com.quavaria.image.features.annoimage

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import com.quavaria.image.features.annoimage.shape.ShapeRange
import com.quavaria.image.features.annoimage.circle.CircularShape

fun fitCircleToRange(shapeRange: ShapeRange,
                     circularShape: CircularShape) {

    val height = shapeRange.bottom - shapeRange.top
    val width = shapeRange.right - shapeRange.left

    // Example: a range 100 wide and 40 high gives buff 30, so left 0 becomes 30 and right 100
    // becomes 70. With an odd difference, integer division leaves that side one pixel longer.
    if (height > width) {
        val buff = (height - width) / 2
        shapeRange.top += buff
        shapeRange.bottom -= buff
    } else {
        val buff = (width - height) / 2

        shapeRange.left += buff
        shapeRange.right -= buff
    }

    setCircleBounds(
            circularShape,
            shapeRange.left,
            shapeRange.right,
            shapeRange.top,
            shapeRange.bottom)
}

fun setCircleBounds(circularShape: CircularShape,
                    left: Int,
                    right: Int,
                    top: Int,
                    bottom: Int) {

    // Center and radius use integer division before any conversion, so halves are dropped. abs
    // keeps the radius non-negative even if the edges are reversed, and the radius is half the
    // shorter side.
    circularShape.centerPointF = PointF(
            ((left + right) / 2).toFloat(),
            ((top + bottom) / 2).toFloat())

    circularShape.radius = Math.min(Math.abs(right - left) / 2,
            Math.abs(bottom - top) / 2)
    circularShape.left = left
    circularShape.top = top
    circularShape.right = right
    circularShape.bottom = bottom
}

fun drawRectAnchors(canvas: Canvas?,
                    rectF: RectF,
                    radius: Float,
                    anchorPaint: Paint) {
    drawAnchorCircles(canvas, rectF.left, rectF.right, rectF.top, rectF.bottom, radius, anchorPaint)
}

fun drawAnchorCircles(canvas: Canvas?,
                      startX: Float,
                      endX: Float,
                      startY: Float,
                      endY: Float,
                      radius: Float,
                      anchorPaint: Paint) {
    canvas?.drawCircle(
            startX,
            startY,
            radius, anchorPaint)
    canvas?.drawCircle(
            endX,
            startY,
            radius, anchorPaint)
    canvas?.drawCircle(
            startX,
            endY,
            radius, anchorPaint)
    canvas?.drawCircle(
            endX,
            endY,
            radius, anchorPaint)
}
