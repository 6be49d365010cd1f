package com.quavaria.image.features.annoimage

import android.view.View

internal class SecondaryActionClickListener(private val owner: ToolCarousel) : View.OnClickListener {

  /**
   * Any click, whatever the view, goes to the owner's onNextClicked.
   */
  override fun onClick(v: View?) {
    owner.onNextClicked()
  }
}
