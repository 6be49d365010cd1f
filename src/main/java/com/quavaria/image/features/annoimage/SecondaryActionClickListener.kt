package com.quavaria.image.features.annoimage

import android.view.View

internal class SecondaryActionClickListener(private val owner: ToolCarousel) : View.OnClickListener {

  /**
   * Any click, whatever the view, goes to ToolCarousel.onNextClicked for the owner.
   */
  override fun onClick(v: View?) {
    ToolCarousel.onNextClicked(owner)
  }
}
