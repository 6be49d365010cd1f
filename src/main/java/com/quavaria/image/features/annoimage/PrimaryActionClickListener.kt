package com.quavaria.image.features.annoimage

import android.view.View

internal class PrimaryActionClickListener(private val owner: ToolCarousel) : View.OnClickListener {

  /**
   * Any click, whatever the view, goes to ToolCarousel.onPreviousClicked for the owner.
   */
  override fun onClick(v: View?) {
    ToolCarousel.onPreviousClicked(owner)
  }
}
