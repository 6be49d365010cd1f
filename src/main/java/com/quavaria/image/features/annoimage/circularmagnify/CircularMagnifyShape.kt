/*
 * Holds one magnifier: the CircularShape giving its bounds, radius and color, the anchor point
 * whose image it enlarges, the line end, the circle center and the shader matrix.
 * CircularMagnifyTool mutates these PointFs and the matrix in place.
 */
package com.quavaria.image.features.annoimage.circularmagnify

import android.graphics.Matrix
import android.graphics.PointF
import com.quavaria.image.features.annoimage.circle.CircularShape

data class CircularMagnifyShape(val circularShape: CircularShape, val viewAnchorPoint: PointF, val viewAnchorLinePoint: PointF,
                           val circlePoint: PointF,
                           var viewAnchorInside: Boolean = true, val matrix: android.graphics.Matrix = Matrix()) {
    override fun toString(): String {
        return "CircularMagnifyShape(circularShape=$circularShape, viewAnchorPoint=$viewAnchorPoint, viewAnchorLinePoint=$viewAnchorLinePoint, circlePoint=$circlePoint, viewAnchorInside=$viewAnchorInside, matrix=$matrix)"
    }
}
