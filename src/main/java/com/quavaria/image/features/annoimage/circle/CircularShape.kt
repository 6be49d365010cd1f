package com.quavaria.image.features.annoimage.circle

import android.graphics.PointF
import com.quavaria.image.features.annoimage.ToolType

/**
 * Data class to hold the properties of circular shape
 */
data class CircularShape(
        val start: PointF,
        val end: PointF,
        var centerPointF: PointF,
        var radius: Int = 0,
        var toolStyleType: ToolType = ToolType.SHAPE_CIRCLE_FILL,
        var color: Int,
        var left: Int = 0,
        var top: Int = 0,
        var right: Int = 0,
        var bottom: Int = 0
)
