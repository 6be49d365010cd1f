/*
 * Turns a tap on the colour strip into a colour, through the array the consumer was built with.
 */
package com.quavaria.image.features.annoimage

import com.quavaria.image.R
import rx.functions.Action1

internal class ColorPickerConsumer(
    private val activity: AnnotateImageActivity,
    private val colors: IntArray
) : Action1<Int> {

  /**
   * The adapter emits an index into [colors]. The colour goes to the current and later tools and
   * tints the menu icon, and the strip closes.
   */
  override fun call(index: Int) {
    // An index outside the array throws before any state changes.
    val color = colors[index]
    activity.selectedColor = color
    activity.annotateView?.setCurrentColor(color)
    activity.tintMenuIcon(activity.menu, R.id.action_color_picker, color)
    activity.hideColorPicker()
  }
}
