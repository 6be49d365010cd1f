package com.quavaria.image.features.annoimage.freeform

import android.graphics.Color
import android.graphics.Path

import com.quavaria.image.features.annoimage.ToolType

/**
 * Has equals(), hashcode() and toString defined
 */
data class FreeFormDrawPath(var color: Int = Color.parseColor("#FFF44336"), val
path: Path, var toolStyle: ToolType, var isRect: Boolean = false)
