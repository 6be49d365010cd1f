/*
 * Holds one text annotation: its points, color, text, size and tool style, plus two prebuilt
 * layouts that must be recomputed whenever text changes.
 */
package com.quavaria.image.features.annoimage.text

import android.graphics.PointF
import android.text.StaticLayout
import com.quavaria.image.features.annoimage.ToolType

data class TextToolShape(
        val start: PointF,
        val end: PointF,
        var color: Int,
        var text: String,
        var staticLayout: StaticLayout,
        var strokeStaticLayout: StaticLayout,
        var textSize: Float,
        var toolStyleType: ToolType)
