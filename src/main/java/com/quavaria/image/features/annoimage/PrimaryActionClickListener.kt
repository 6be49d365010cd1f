package com.quavaria.image.features.annoimage

import android.view.View

internal class PrimaryActionClickListener(private val owner: ToolCarousel) : View.OnClickListener {

  /**
   * Any click, whatever the view, goes to the owner's onPreviousClicked.
   */
  override fun onClick(v: View?) {
    owner.onPreviousClicked()
  }
}
