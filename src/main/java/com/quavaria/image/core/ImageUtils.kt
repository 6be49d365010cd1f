/*
 * Image and screen helpers shared across the app. Loading a picture takes two decode passes: the
 * first reads only the bounds, calculateInSampleSize picks a power-of-two shrink factor, and the
 * second decodes a reduced, mutable bitmap. getImageOrientation and rotateBitmap then turn it
 * upright. The other functions fit, letterbox or capture bitmaps, read the sizes of the system
 * bars, and check the thread and the storage state.
 */
package com.quavaria.image.core

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.webkit.MimeTypeMap
import java.io.IOException

/** The extension of the file behind [uri]: from its MIME type for a content URI, else from its name. */
fun getFileExtension(uri: Uri, context: Context): String? {
    if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))
    }
    // A name without a dot gives an empty extension, and a URI without a path gives null.
    return uri.lastPathSegment?.substringAfterLast('.', "")
}

/**
 * The largest power of two that keeps both sides at least the requested size. For example, 4000 x 3000
 * for 1080 x 1500 gives 2.
 */
private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    var inSampleSize = 1
    val halfHeight = options.outHeight / 2
    val halfWidth = options.outWidth / 2
    // Both halves must still reach the requested size, so an image already smaller than the
    // request keeps 1; 1000 x 800 for 1080 x 1500 stops at once.
    while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
        inSampleSize *= 2
    }
    return inSampleSize
}

/**
 * Throws when the stream can't be opened or holds no image. Decoded bitmaps are mutable, so that
 * AnnotateView.getBitmap() hands the tools a copy rather than the shown photo itself.
 */
fun decodeSampledBitmapFromUri(resolver: ContentResolver, uri: Uri, reqWidth: Int, reqHeight: Int): Bitmap {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    // This first pass fills only outWidth and outHeight and uses up the stream, so the second pass
    // opens a fresh one.
    resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
    options.inJustDecodeBounds = false
    options.inMutable = true
    // A stream that holds no decodable image yields null, which becomes the IOException.
    return resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, options) }
        ?: throw IOException("Cannot decode $uri")
}

fun decodeSampledBitmapFromResource(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeResource(res, resId, options)
    options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
    options.inJustDecodeBounds = false
    options.inMutable = true
    return BitmapFactory.decodeResource(res, resId, options)
}

/** The image's EXIF orientation, ExifInterface.ORIENTATION_NORMAL when it has none. */
fun getImageOrientation(uri: Uri, context: Context): Int =
    context.contentResolver.openInputStream(uri).use {
        // A null stream from the resolver throws here; use closes the stream either way.
        ExifInterface(it!!).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }

/** Turns the bitmap upright for its EXIF [orientation]. */
fun rotateBitmap(orientation: Int, bitmap: Bitmap): Bitmap {
    val matrix = Matrix()
    // The mirrored orientations pair a 90-degree turn with a horizontal flip. Normal, undefined or
    // unknown values return the input object itself, so the result is not always a new bitmap.
    when (orientation) {
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
        ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
        ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }
        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
        else -> return bitmap
    }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
}

/** Scales a bitmap larger than the box down to fit inside it, keeping its aspect ratio. */
fun scaleBitmapToFit(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
    if (bitmap.width <= maxWidth && bitmap.height <= maxHeight) {
        return bitmap
    }
    // The smaller ratio makes both sides fit: 4000 x 3000 into 1080 x 1920 gives min(0.27, 0.64) =
    // 0.27, so the result is 1080 x 810.
    val scale = Math.min(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
    // Each side is kept at one pixel or more, because createScaledBitmap rejects a zero side.
    return Bitmap.createScaledBitmap(bitmap, Math.max(1, (bitmap.width * scale).toInt()),
        Math.max(1, (bitmap.height * scale).toInt()), true)
}

fun getStatusBarHeight(context: Context): Int {
    // Looked up by name among the framework's dimensions; 0 when the platform has no such value.
    val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0
}

fun getActionBarHeight(context: Context): Int {
    val value = TypedValue()
    // The theme value is a complex dimension, converted to pixels with the current display
    // metrics; a theme without the attribute gives 0.
    if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
        return TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
    }
    return 0
}

/**
 * Uses the system density rather than a context's, and truncates: 100 px at density 3.0 gives 33.
 */
fun pxToDp(px: Int): Int = (px / Resources.getSystem().displayMetrics.density).toInt()

/** The view as the user sees it, with everything it draws. */
fun createBitmapFromView(view: View): Bitmap {
    // Call this after layout: an unmeasured view has zero size, which createBitmap rejects.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return bitmap
}

/** A [width] x [height] bitmap with [bitmap] scaled to fit and centred in it. */
fun createLetterboxedBitmap(bitmap: Bitmap, width: Int, height: Int): Bitmap {
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val scale = Math.min(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
    val matrix = Matrix()
    matrix.setScale(scale, scale)
    // For example, 1000 x 500 into 400 x 400 scales by 0.4 to 400 x 200 and shifts down by (400 -
    // 200) / 2 = 100; the bands outside the image stay transparent.
    matrix.postTranslate((width - bitmap.width * scale) / 2f, (height - bitmap.height * scale) / 2f)
    Canvas(result).drawBitmap(bitmap, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
    return result
}

fun ensureNotMainThread() {
    // Only the main looper is compared, so any other thread passes, whether or not it has a
    // looper.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        throw IllegalStateException("This must not run on the main thread")
    }
}

/**
 * A read-only mount gives false.
 */
fun isExternalStorageMounted(): Boolean = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
