// Stand-in for the Android-Image-Cropper library's activity (not served here). It shows no window:
// it decodes the source image and turns it upright by its EXIF orientation, as it is shown, cuts it
// to the rectangle the starting intent names (the whole image if none), writes it as a PNG file in
// the app's cache and returns that file's URI with RESULT_OK, or code 204 with the error.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent result = new Intent();
    try {
      Uri source = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
      Bitmap bitmap;
      try (InputStream in = getContentResolver().openInputStream(source)) {
        bitmap = BitmapFactory.decodeStream(in);
      }
      if (bitmap == null) {
        throw new IOException("Cannot decode " + source);
      }
      bitmap = upright(source, bitmap);
      Rect rect = getIntent().getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_RECT);
      if (rect == null) {
        rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
      }
      Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
      // This stub writes a full-quality PNG, while the library's activity writes a JPEG at quality
      // 90 unless told otherwise.
      File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
      try (OutputStream out = new FileOutputStream(file)) {
        cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      result.putExtra(CropImage.CROP_IMAGE_EXTRA_URI, Uri.fromFile(file));
      setResult(RESULT_OK, result);
    } catch (Exception e) {
      result.putExtra(CropImage.CROP_IMAGE_EXTRA_ERROR, e);
      setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
    }
    // This stub never returns RESULT_CANCELED, which the library's activity returns when the user
    // backs out.
    finish();
  }

  /**
   * Turns the bitmap by its EXIF orientation (1 to 8). The mirrored ones, 2, 4, 5 and 7, are first
   * flipped left to right.
   */
  private Bitmap upright(Uri source, Bitmap bitmap) throws IOException {
    int orientation;
    try (InputStream in = getContentResolver().openInputStream(source)) {
      orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
    }
    if (orientation < 2 || orientation > 8) {
      return bitmap;
    }
    Matrix matrix = new Matrix();
    if (orientation == 2 || orientation == 4 || orientation == 5 || orientation == 7) {
      matrix.postScale(-1f, 1f);
    }
    matrix.postRotate(new int[] {0, 0, 0, 180, 180, 270, 90, 90, 270}[orientation]);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }
}
