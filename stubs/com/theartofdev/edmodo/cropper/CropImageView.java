// Stand-in for the Android-Image-Cropper library's view (not served here): only its guideline modes.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
  /**
   * This stub has only ON, while the library also has OFF and ON_TOUCH.
   */
  public enum Guidelines {
    ON
  }
}
