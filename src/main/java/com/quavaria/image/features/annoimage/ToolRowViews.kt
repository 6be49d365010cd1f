/*
 * Holds the layout, tool icon and check mark of one popup row, so an adapter can reach them
 * through the row's tag instead of looking them up on each bind. Every field stays null until its
 * setter runs.
 */
package com.quavaria.image.features.annoimage

import android.widget.ImageButton
import android.widget.RelativeLayout

class ToolRowViews {

    private var layout: RelativeLayout? = null
    private var toolIcon: ImageButton? = null
    private var checkMark: ImageButton? = null

    fun getLayout() = layout

    fun getCheckMark() = checkMark

    fun getToolIcon() = toolIcon

    fun setCheckMark(checkMarkView: ImageButton?) {
        checkMark = checkMarkView
    }

    fun setLayout(layoutView: RelativeLayout?) {
        layout = layoutView
    }

    fun setToolIcon(toolIconView: ImageButton?) {
        toolIcon = toolIconView
    }
}
