/*
 * Two fire-and-forget helpers that start another app from the given activity; neither waits for a
 * result or reads one.
 */
package com.quavaria.image.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.quavaria.image.R

/** Opens the user's mail app on a new message about this app; the user picks the recipient. */
fun sendFeedbackEmail(activity: Activity) {
    // A mailto URI sent with ACTION_SENDTO limits the choice to mail apps.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
    intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
    activity.startActivity(intent)
}

/** Opens this app's page in the store app. */
fun openAppInMarket(activity: Activity) {
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
}
