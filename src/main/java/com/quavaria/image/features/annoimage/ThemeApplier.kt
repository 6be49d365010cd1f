/*
 * Applies colours taken from the image's palette to the editor's views and adapters, and stores
 * the palette on the activity.
 */
package com.quavaria.image.features.annoimage

import android.support.v7.graphics.Palette
import rx.functions.Action1

internal class ThemeApplier(private val activity: AnnotateImageActivity) : Action1<Palette> {

  /**
   * The image's dark muted colour goes behind the image and to the style popups; its vibrant colour
   * becomes the adapters' accent. A missing swatch keeps the theme's colour.
   */
  override fun call(palette: Palette) {
    activity.palette = palette
    val darkMutedColor = palette.getDarkMutedColor(activity.primaryColor)
    // The current accent is the fallback, so a missing vibrant swatch leaves the accent as it was.
    activity.accentColor = palette.getVibrantColor(activity.accentColor)
    activity.annotateView?.setDarkMutedColor(darkMutedColor)
    activity.backgroundLayout?.setBackgroundColor(darkMutedColor)
    activity.toolsAdapter?.setAccentColor(activity.accentColor)
    // The toolbar keeps the theme's primary colour; only its accent follows the image.
    activity.toolbarAdapter?.primaryAndAccentColorPair = activity.primaryColor to activity.accentColor
  }
}
