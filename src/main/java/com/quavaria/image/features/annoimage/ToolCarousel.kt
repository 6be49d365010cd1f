/*
 * Drives the pages of the upgrade dialog, with page as the only state. showTool and the arrow
 * handlers change it, and updatePage then pushes it into the views and restarts the demo tool
 * through refresh. release detaches the button listeners and forgets every view; page changes
 * still work after that but touch no view.
 */
package com.quavaria.image.features.annoimage

import android.widget.ImageButton
import android.widget.TextView
import com.rd.PageIndicatorView

/**
 * The upgrade dialog's pages, one a premium tool in the order of the name and description arrays:
 * showcase, magnify, hide. A page shows the tool's name as the title, its description, its dot in
 * the indicator, and runs the tool on the demo view. Left and right wrap around.
 */
class ToolCarousel(
  private var annotateView: AnnotateView?,
  private var titleView: TextView?,
  private var pageIndicatorView: PageIndicatorView?,
  private var textView: TextView?,
  private val toolNames: Array<String>,
  private val toolDescriptions: Array<String>,
  private var leftButton: ImageButton?,
  private var rightButton: ImageButton?
) {
  /**
   * This order must match the name and description arrays, which are read at the same index;
   * arrays shorter than this list throw.
   */
  private val tools = listOf(ToolType.SHOWCASE_CIRCLE, ToolType.MAGNIFY_CIRCLE, ToolType.HIDE_RECTANGLE)
  private var page = 0

  /** The tool of the page showing. */
  val currentTool: ToolType
    get() = tools[page]

  init {
    pageIndicatorView?.setCount(tools.size)
    leftButton?.setOnClickListener(PrimaryActionClickListener(this))
    rightButton?.setOnClickListener(SecondaryActionClickListener(this))
  }

  /** Turns to the page of the tool's group; a tool of no premium group turns to the first page. */
  fun showTool(toolType: ToolType) {
    // indexOfFirst gives -1 when nothing matches, which is raised to 0. Only page changes here, so
    // updatePage must follow for the views to show the new page.
    page = tools.indexOfFirst { it.parent == toolType.parent }.coerceAtLeast(0)
  }

  fun updatePage() {
    titleView?.text = toolNames[page]
    textView?.text = toolDescriptions[page]
    pageIndicatorView?.setSelection(page)
    refresh()
  }

  /** Starts the page's tool afresh on the demo view, dropping what was drawn there. */
  fun refresh() {
    annotateView?.clearTools()
    annotateView?.startTool(tools[page])
    annotateView?.invalidate()
  }

  fun onPreviousClicked() {
    // Adding the size first keeps the remainder non-negative: from page 0, (0 + 3 - 1) % 3 = 2.
    page = (page + tools.size - 1) % tools.size
    updatePage()
  }

  fun onNextClicked() {
    // Wraps from the last page to the first: (2 + 1) % 3 = 0.
    page = (page + 1) % tools.size
    updatePage()
  }

  fun release() {
    leftButton?.setOnClickListener(null)
    rightButton?.setOnClickListener(null)
    annotateView = null
    titleView = null
    pageIndicatorView = null
    textView = null
    leftButton = null
    rightButton = null
  }
}
