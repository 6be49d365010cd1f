/*
 * A step that passes each saved URI on unchanged, one second later.
 */
package com.quavaria.image.features.annoimage

import android.net.Uri
import rx.Observable
import rx.functions.Func1
import java.util.concurrent.TimeUnit

/**
 * The activity argument is neither stored nor read, hence the suppression.
 */
@Suppress("UNUSED_PARAMETER")
internal class RatingPromptDelayFunction(activity: AnnotateImageActivity) :
    Func1<Uri, Observable<Uri>> {

  /**
   * The rating prompt comes a moment after the saved toast.
   */
  override fun call(uri: Uri): Observable<Uri> {
    // With no scheduler given, delay emits on RxJava's computation scheduler.
    return Observable.just(uri).delay(1, TimeUnit.SECONDS)
  }
}
