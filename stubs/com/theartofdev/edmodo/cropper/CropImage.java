// Stand-in for the Android-Image-Cropper library's entry point (not served here). start() opens
// CropImageActivity for request 203 with the source image; the result comes back as RESULT_OK with
// the cropped file's URI, or as code 204 with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class CropImage {
  public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
  public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;
  public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
  /** Optional android.graphics.Rect in the source's pixels; without it the whole image is kept. */
  public static final String CROP_IMAGE_EXTRA_RECT = "CROP_IMAGE_EXTRA_RECT";
  static final String CROP_IMAGE_EXTRA_URI = "CROP_IMAGE_EXTRA_URI";
  static final String CROP_IMAGE_EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

  private CropImage() {
  }

  public static ActivityBuilder activity(Uri uri) {
    return new ActivityBuilder(uri);
  }

  public static ActivityResult getActivityResult(Intent data) {
    if (data == null) {
      return null;
    }
    return new ActivityResult((Uri) data.getParcelableExtra(CROP_IMAGE_EXTRA_URI),
        (Exception) data.getSerializableExtra(CROP_IMAGE_EXTRA_ERROR));
  }

  public static final class ActivityBuilder {
    private final Uri source;

    ActivityBuilder(Uri source) {
      this.source = source;
    }

    /** The stand-in shows no crop window, so the guidelines change nothing. */
    public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
      return this;
    }

    public void start(Activity activity) {
      Intent intent = new Intent(activity, CropImageActivity.class);
      intent.putExtra(CROP_IMAGE_EXTRA_SOURCE, source);
      activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
    }
  }

  /**
   * This stub's result holds only the cropped file's URI and the error, while the library's result
   * also carries the original URI, crop rectangle and rotation.
   */
  public static final class ActivityResult {
    private final Uri uri;
    private final Exception error;

    ActivityResult(Uri uri, Exception error) {
      this.uri = uri;
      this.error = error;
    }

    public Uri getUri() {
      return uri;
    }

    public Exception getError() {
      return error;
    }
  }
}
