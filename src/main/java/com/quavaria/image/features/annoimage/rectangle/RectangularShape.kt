/*
 * Holds one shape's start and end points, its tool style and its color, plus its own empty RectF
 * by default.
 */
package com.quavaria.image.features.annoimage.rectangle

import android.graphics.PointF
import android.graphics.RectF
import com.quavaria.image.features.annoimage.ToolType

internal data class RectangularShape(
		val start: PointF,
		val end: PointF,
		var toolStyleType: ToolType = ToolType.SHAPE_RECTANGLE_FILL,
		var color: Int,
		val rectF: RectF = RectF()
)
