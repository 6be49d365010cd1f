/*
 * Feeds the tool popup list, with one row for each (tool type, icon resource) pair, and reports
 * taps through an Rx stream. getView reuses recycled rows through a ToolRowViews holder kept in
 * the view tag. It sets each row's icon, marks the row whose type is the current choice for its
 * parent in currentToolTypeMap, and attaches new click listeners that carry the row's pair.
 */
package com.quavaria.image.features.annoimage

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.quavaria.image.R
import rx.Observable
import rx.subjects.PublishSubject

class ToolPopupAdapter(
  private var context: Context?,
  private var iconIds: List<Pair<ToolType?, Int>>,
  private var currentToolTypeMap: Map<ToolType, ToolType>
) : BaseAdapter() {

  /**
   * observeToolSelected hands this subject out through asObservable, so subscribers cannot emit;
   * the subject is internal, so code outside this module cannot emit either.
   */
  internal val toolSelectedSubject =
      PublishSubject.create<Pair<ToolType?, Int>>()
  private var accentColor: Int? = context?.resources?.getColor(R.color.colorAccent)

  fun observeToolSelected(): Observable<Pair<ToolType?, Int>> {
    return toolSelectedSubject.asObservable()
  }

  override fun getCount(): Int {
    return iconIds.size
  }

  override fun getItem(i: Int): Any {
    return iconIds[i]
  }

  override fun getItemId(i: Int): Long {
    return i.toLong()
  }

  override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup?): View {
    val returnView: View
    val toolRowViews: ToolRowViews
    if (convertView == null) {
      returnView = LayoutInflater.from(context)
          .inflate(R.layout.layout_tool_popup_menu_row, viewGroup, false)
      toolRowViews = ToolRowViews().apply {
        setToolIcon(returnView.findViewById(R.id.tool_icon))
        setCheckMark(returnView.findViewById(R.id.check_mark))
        setLayout(returnView.findViewById(R.id.constraint_layout))
      }
      returnView.tag = toolRowViews
    } else {
      returnView = convertView
      toolRowViews = convertView.tag as ToolRowViews
    }

    val toolIcon = iconIds[i]
    // Placeholder pairs from ToolResources carry -1, and this check leaves their icon unset.
    if (toolIcon.second > 0) {
      toolRowViews.getToolIcon()?.setImageResource(toolIcon.second)
    }

    // If we have a current tool set, show the check icon if necessary.
    if (!currentToolTypeMap.isEmpty()) {
      // For a null type the key is null and the lookup returns null, so null === null holds and
      // the placeholder row is shown checked.
      val toolKey = toolIcon.first?.parent
      if (currentToolTypeMap[toolKey] === toolIcon.first) {
        toolRowViews.getCheckMark()?.visibility = View.VISIBLE
      } else {
        toolRowViews.getCheckMark()?.visibility = View.INVISIBLE
      }
    }

    toolRowViews.getLayout()?.setBackgroundColor(accentColor as Int)
    toolRowViews.getToolIcon()?.setOnClickListener(ToolRowClickListener(this, toolIcon))
    toolRowViews.getCheckMark()?.setOnClickListener(ToolRowCheckListener(this, toolIcon))
    return returnView
  }

  /**
   * This does not call notifyDataSetChanged, so rows already on screen keep the old pairs until
   * the caller does.
   */
  fun setIconIds(iconIds: List<Pair<ToolType?, Int>>) {
    this.iconIds = iconIds
  }

  fun detachContext() {
    context = null
  }

  fun setAccentColor(newAccentColor: Int) {
    accentColor = newAccentColor
  }
}
