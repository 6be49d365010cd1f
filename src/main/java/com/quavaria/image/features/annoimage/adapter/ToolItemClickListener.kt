/*
 * On a click on the image button, publishes the row's container with its tool, then asks the
 * adapter to select it; subscribers hear even refused clicks.
 */
package com.quavaria.image.features.annoimage.adapter

import android.view.View

import com.quavaria.image.features.annoimage.ToolType

internal class ToolItemClickListener(
    private val adapter: ToolbarAdapter,
    private val holder: ToolbarAdapter.ToolViewHolder,
    private val tool: ToolType,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        adapter.clickSubject.onNext(holder.buttonContainer to tool)
        adapter.selectTool(tool, position)
    }
}
