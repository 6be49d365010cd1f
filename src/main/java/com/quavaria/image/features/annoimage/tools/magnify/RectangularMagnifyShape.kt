/*
 * Mutable record of one magnifier: two opposite rectangle corners, the magnified point, the line
 * end at the rectangle's center, color and shader matrix.
 */
package com.quavaria.image.features.annoimage.tools.magnify

import android.graphics.Matrix
import android.graphics.PointF

data class RectangularMagnifyShape(
        val start: PointF,
        val end: PointF,
        val viewAnchorPoint: PointF,
        val viewAnchorLinePoint: PointF,
        var color: Int,
        var viewAnchorInside: Boolean = true,
        val matrix: Matrix = Matrix()
)
