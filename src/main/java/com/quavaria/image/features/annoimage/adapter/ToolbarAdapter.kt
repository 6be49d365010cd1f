/*
 * Shows one toolbar row per tool-map entry, finding each row's tool by position and its icon from
 * the mapped value. Both click listeners publish the click, then call selectTool. Only an enabled
 * tool moves selectedPosition, after which all rows are rebound so at most one non-CROP row wears
 * the accent colour. The toolsEnabled flag gates three tools and also drives the red tint.
 */
package com.quavaria.image.features.annoimage.adapter

import android.graphics.Color
import android.graphics.PorterDuff
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout

import com.quavaria.image.R
import com.quavaria.image.features.annoimage.ToolResources
import com.quavaria.image.features.annoimage.ToolType

import rx.Observable
import rx.subjects.PublishSubject

class ToolbarAdapter(
    private val currentToolsMap: LinkedHashMap<ToolType, ToolType>,
    var primaryAndAccentColorPair: Pair<Int, Int>,
    private var toolsEnabled: Boolean
) :
    RecyclerView.Adapter<ToolbarAdapter.ToolViewHolder>() {

    val clickObservable: Observable<Pair<View, ToolType>>
        get() = clickSubject.asObservable()

    internal val clickSubject: PublishSubject<Pair<View, ToolType>> = PublishSubject.create()

    /**
     * -1 means no row is highlighted until an enabled tool is first chosen.
     */
    private var selectedPosition: Int = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ToolViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(
            R.layout.layout_annotate_toolbar_recyclerview_item,
            parent, false
        )
        return ToolViewHolder(v)
    }

    override fun getItemCount(): Int {
        return currentToolsMap.size
    }

    override fun onBindViewHolder(holder: ToolViewHolder, position: Int) {
        val tool = ToolResources.toolTypeAt(position)
        holder.itemPosition = position

        // The map value, not the key, picks the icon; a tool with no entry in the map fails this
        // cast.
        holder.toolButton.setImageResource(ToolResources.getIconRes(currentToolsMap[tool] as ToolType))

        holder.toolButton.setOnClickListener(ToolItemClickListener(this, holder, tool, position))

        holder.buttonContainer.setOnClickListener(ToolButtonClickListener(this, holder, tool, position))

        // Both branches set the background, so a recycled holder never keeps a stale highlight.
        highlightSelected(tool, position, holder)

        applyColorFilter(position, holder)
    }

    fun setToolsEnabled(toolsEnabled: Boolean) {
        this.toolsEnabled = toolsEnabled
    }

    internal fun selectTool(tool: ToolType, position: Int) {
        if (isToolEnabled(tool)) {
            selectedPosition = position
            // Rebinding every row clears the old highlight as well as drawing the new one.
            notifyItemRangeChanged(0, currentToolsMap.size)
        }
    }

    /**
     * DRAW, SHAPE and TEXT are always selectable, SHOWCASE, MAGNIFY and HIDE only while tools are
     * enabled, and every other type never.
     */
    private fun isToolEnabled(tool: ToolType): Boolean {
        when (tool) {
            ToolType.DRAW, ToolType.SHAPE, ToolType.TEXT ->
                return true

            ToolType.SHOWCASE, ToolType.MAGNIFY, ToolType.HIDE ->
                return toolsEnabled

            else ->
                return false
        }
    }

    private fun highlightSelected(
        tool: ToolType,
        position: Int,
        holder: ToolViewHolder
    ) {
        // CROP never gets the accent even at the selected position; the accent is the second
        // colour of the pair.
        if (tool == ToolType.CROP || selectedPosition != position) {
            holder.buttonContainer.setBackgroundColor(Color.TRANSPARENT)
        } else {
            holder.buttonContainer.setBackgroundColor(primaryAndAccentColorPair.second)
        }
    }

    private fun applyColorFilter(position: Int, holder: ToolViewHolder) {
        // Items at positions 3 to 5 are tinted red while the tools are disabled
        if (holder.itemPosition >= 3 && holder.itemPosition <= 5) {
            // mutate() gives this button its own drawable state, so the tint stays off other views
            // sharing the icon.
            if (toolsEnabled) {
                holder.toolButton.drawable.mutate().clearColorFilter()
            } else {
                holder.toolButton.drawable.mutate()
                    .setColorFilter(
                        holder.toolButton.context.resources.getColor(R.color.red),
                        PorterDuff.Mode.SRC_ATOP
                    )
            }
        }
    }


    class ToolViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val buttonContainer: RelativeLayout
        val toolButton: ImageButton
        /**
         * Copied from the bind position and read by applyColorFilter; -1 before the first bind.
         */
        var itemPosition: Int = -1

        init {
            buttonContainer = v.findViewById(R.id.button_container)
            toolButton = v.findViewById(R.id.tool_button)
        }
    }
}
