/*
 * On a click on a tool's container, publishes the container with its tool, then asks the adapter
 * to select the tool, which may refuse it.
 */
package com.quavaria.image.features.annoimage.adapter

import android.view.View

import com.quavaria.image.features.annoimage.ToolType

internal class ToolButtonClickListener(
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
