package com.quavaria.image.features.annoimage.shape.arrow

import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import com.quavaria.image.features.annoimage.ToolType

/**
 * data class to hold arrow annotations
 */
data class ArrowPath(
        val start: PointF, //start
        val end: PointF, //end
        val path: Path, //actual path
        val dummyPath: Path,
        var toolStyleType: ToolType,
        var color: Int, //color
        val bounds: RectF = RectF() //bounds for drawn path
)
