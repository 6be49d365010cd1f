/*
 * Adapter for a sub-tool popup list. Each row shows the icon of one (ToolType, icon resource)
 * pair, a check mark visible only on the row matching the selected style type, and a background in
 * the selected color. Clicking either the icon or the check mark publishes that row's pair into a
 * PublishSubject, which callers read through getToolSelections or getSelectionSubject. setIcons
 * and setSelectedTool only swap the stored values, and rows show them the next time the list calls
 * getView.
 */
package com.quavaria.image.features.annoimage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.quavaria.image.R
import rx.Observable
import rx.subjects.PublishSubject

class SubToolAdapter(
        private var context: Context?,
        private var mIconIds: List<Pair<ToolType, Int>>,
        private var mToolStyleType: ToolType
) : BaseAdapter() {

    private val onToolSelected = PublishSubject.create<Pair<ToolType, Int>>()
    /**
     * Null when no context is given. getView casts it to Int, so in that case setSelectedColor
     * must supply a value before rows are bound.
     */
    private var selectedColor: Int? = context?.resources?.getColor(R.color.colorAccent)

    fun getSelectionSubject(): PublishSubject<Pair<ToolType, Int>> = onToolSelected

    override fun getCount(): Int = mIconIds.size

    override fun getItem(position: Int): Any = mIconIds[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, rowView: View?, parent: ViewGroup?): View {

        val (view, viewHolder) = initView(rowView, parent)
        val item = mIconIds[position]

        // An icon id of 0 or below leaves the image as it was, which on a recycled row may still
        // be the previous item's icon.
        if (item.second > 0) {
            viewHolder.getToolIcon()?.setImageResource(item.second)
        }

        if (mToolStyleType == item.first) {
            viewHolder.getCheckMark()?.visibility = View.VISIBLE
        } else {
            viewHolder.getCheckMark()?.visibility = View.INVISIBLE
        }

        viewHolder.getLayout()?.run {
            setBackgroundColor(selectedColor as Int)
        }

        // Listeners are set again on each bind, so a recycled row publishes its current item and
        // not the one it first showed.
        viewHolder.getToolIcon()?.setOnClickListener(RowClickListener(this, item))
        viewHolder.getCheckMark()?.setOnClickListener(RowCheckClickListener(this, item))

        return view
    }

    /**
     * Inflates a row and stores its views in the tag only when no recycled row is given. A
     * recycled row must carry a ToolRowViews tag, or the cast fails.
     */
    private fun initView(rowView: View?, parent: ViewGroup?): Pair<View, ToolRowViews> {
        val view: View
        val viewHolder: ToolRowViews

        if (rowView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.layout_style_sub_tool_popup_menu_row, parent, false)
            viewHolder = ToolRowViews().apply {
                setToolIcon(view.findViewById(R.id.tool_icon))
                setCheckMark(view.findViewById(R.id.check_mark))
                setLayout(view.findViewById(R.id.constraint_layout))
            }
            view.tag = viewHolder
        } else {
            view = rowView
            viewHolder = rowView.tag as ToolRowViews
        }

        return Pair(view, viewHolder)
    }

    fun setIcons(iconIds: List<Pair<ToolType, Int>>) {
        this.mIconIds = iconIds
    }

    fun setSelectedTool(toolStyleType: ToolType) {
        this.mToolStyleType = toolStyleType
    }

    fun getToolSelections(): Observable<Pair<ToolType, Int>> = onToolSelected.asObservable()

    fun setSelectedColor(selectedColor: Int) {
        this.selectedColor = selectedColor
    }
}
