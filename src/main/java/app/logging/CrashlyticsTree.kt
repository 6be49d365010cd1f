/*
 * Timber tree that turns every log of a priority other than verbose, debug or info into a
 * Crashlytics non-fatal, wrapping message-only entries in an Exception.
 */
package app.logging

import android.util.Log
import com.crashlytics.android.Crashlytics
import timber.log.Timber

/**
 * Reports warnings and errors to Crashlytics unless reporting is disabled.
 */
class CrashlyticsTree internal constructor(private val disabled: Boolean) : Timber.Tree() {

    /**
     * Returns early for every entry when disabled is true.
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (priority == Log.VERBOSE
                || priority == Log.DEBUG
                || priority == Log.INFO
                || disabled) {
            return
        }

        if (t == null) {
            Crashlytics.logException(Exception(message))
        } else {
            Crashlytics.logException(t)
        }
    }
}
