/*
 * Appends arrow outlines to a caller-supplied Path by joining points from a list at fixed indices,
 * with the pattern chosen by the tool type. The path is only extended and never reset here, so
 * whatever it already held stays in it.
 */
package com.quavaria.image.features.annoimage.shape.arrow

import android.graphics.Path
import android.graphics.PointF
import com.quavaria.image.features.annoimage.ToolType

/**
 * to create the path for arrow types
 */
internal object ArrowPathRenderer {

    @JvmStatic
    fun draw(path: Path, toolStyleType: ToolType, pointList: List<PointF>) {
        // Each branch reads indices up to a fixed maximum, so the list must hold more points than
        // that index or the lookup throws; any other tool type leaves the path untouched.
        when (toolStyleType) {
            // Traces one closed outline through points 0, 5, 2, 3, 4, 6 and back to 0, so at least
            // seven points are needed.
            ToolType.SHAPE_ARROW_FAT -> {
                path.apply {
                    //right wing
                    moveTo(pointList[0].x, pointList[0].y)
                    lineTo(pointList[5].x, pointList[5].y)
                    lineTo(pointList[2].x, pointList[2].y)

                    //middle line
                    lineTo(pointList[3].x, pointList[3].y)

                    //left wing
                    lineTo(pointList[4].x, pointList[4].y)
                    lineTo(pointList[6].x, pointList[6].y)

                    //fill arrow
                    lineTo(pointList[0].x, pointList[0].y)
                }
            }
            // Draws the shaft from point 0 to 3, then a separate contour around triangle 2, 3, 4
            // that ends at 3; at least five points are needed.
            ToolType.SHAPE_ARROW_THIN -> {
                path.apply {
                    //line
                    moveTo(pointList[0].x, pointList[0].y)
                    lineTo(pointList[3].x, pointList[3].y)

                    //arrow head
                    moveTo(pointList[2].x, pointList[2].y)
                    lineTo(pointList[3].x, pointList[3].y)
                    lineTo(pointList[4].x, pointList[4].y)

                    lineTo(pointList[2].x, pointList[2].y)
                    lineTo(pointList[3].x, pointList[3].y)
                }
            }
            // Draws the same shaft and head as the thin arrow, plus a second triangle 7, 0, 8 at
            // point 0; at least nine points are needed.
            ToolType.SHAPE_ARROW_TWO_HEAD -> {
                path.apply {
                    //line
                    moveTo(pointList[0].x, pointList[0].y)
                    lineTo(pointList[3].x, pointList[3].y)

                    //arrow head
                    moveTo(pointList[2].x, pointList[2].y)
                    lineTo(pointList[3].x, pointList[3].y)
                    lineTo(pointList[4].x, pointList[4].y)

                    lineTo(pointList[2].x, pointList[2].y)
                    lineTo(pointList[3].x, pointList[3].y)

                    //other side arrow
                    moveTo(pointList[7].x, pointList[7].y)
                    lineTo(pointList[0].x, pointList[0].y)
                    lineTo(pointList[8].x, pointList[8].y)

                    lineTo(pointList[7].x, pointList[7].y)

                    lineTo(pointList[0].x, pointList[0].y)
                }
            }
            // Draws only the shaft from point 0 to 3, so four points are enough.
            ToolType.SHAPE_ARROW_LINE -> {
                path.apply {
                    //line
                    moveTo(pointList[0].x, pointList[0].y)
                    lineTo(pointList[3].x, pointList[3].y)
                }
            }
            // Traces one closed outline through points 0, 7, 4, 3, 2, 8 and back to 0; at least
            // nine points are needed.
            ToolType.SHAPE_ARROW_DUMMY -> {
                path.apply {
                    //right wing
                    moveTo(pointList[0].x, pointList[0].y)
                    lineTo(pointList[7].x, pointList[7].y)
                    lineTo(pointList[4].x, pointList[4].y)

                    //middle line
                    lineTo(pointList[3].x, pointList[3].y)
                    lineTo(pointList[2].x, pointList[2].y)

                    //left wing
                    lineTo(pointList[8].x, pointList[8].y)
                    lineTo(pointList[0].x, pointList[0].y)
                }
            }
            else -> {
            }
        }
    }

}
