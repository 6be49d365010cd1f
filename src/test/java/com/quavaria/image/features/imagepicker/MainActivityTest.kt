/*
 * Drives MainActivity under Robolectric through its start-up paths: the first-run consent prompt,
 * the write-storage permission request, the image chooser and the hand-off of a picked image to
 * AnnotateImageActivity. Each test builds the activity with start() and calls idle() after every
 * step, so work queued on the main looper has run before the asserts read the shadows.
 * answerPrompt answers the latest dialog. assertPickerOpened pops the chooser intent off the
 * started-activity queue and returns it, so the test can send a result back to that same request.
 * The stored preference and the analytics events are read back to check what the prompt saved and
 * what a pick reported.
 */
package com.quavaria.image.features.imagepicker

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatCheckBox
import app.analytics.AnalyticsEvent
import app.preferences.PreferencesManager
import com.quavaria.image.R
import com.quavaria.image.features.annoimage.AnnotateImageActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val key = app.getString(R.string.about_disable_analytics_key)
    /**
     * A getter, so every read calls getOrCreate again rather than keeping an object fetched at
     * construction.
     */
    private val prefs get() = PreferencesManager.getOrCreate(app)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() runs create, start and resume. The idle after it lets anything those steps queued on
     * the main looper run before the test looks for the dialog or the chooser.
     */
    private fun start(): MainActivity =
            Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /** Answers the first-run prompt with the box ticked or not. */
    private fun answerPrompt(ticked: Boolean) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.findViewById<AppCompatCheckBox>(R.id.gdpr_check_box)!!.isChecked = ticked
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Checks that the chooser for images was started for a result, with the pick-photo toast. */
    private fun assertPickerOpened(activity: MainActivity): Intent {
        // nextStartedActivity removes the intent it returns, so each started activity is checked
        // once, and a later null means nothing new was started.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val picker = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        assertEquals(app.getString(R.string.pick_photo_prompt), ShadowToast.getTextOfLatestToast())
        return chooser
    }

    @Test
    fun firstRunConsentOpensPickerAndHandsPickedImageToEditor() {
        grant()
        val activity = start()
        val sent = ArrayList<AnalyticsEvent>()
        activity.mAnalytics.events.subscribe { sent.add(it) }

        answerPrompt(ticked = true)
        // A ticked box stores false under the disable key.
        assertTrue(prefs.contains(key))
        // The default of true makes this fail unless false was really written.
        assertFalse(prefs.getBoolean(key, true))
        val chooser = assertPickerOpened(activity)

        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(uri))
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(AnnotateImageActivity::class.java.name, editor.component!!.className)
        assertEquals(uri.toString(), editor.getStringExtra("BitmapFileUri"))
        val sessionId = editor.getStringExtra("session_id")
        assertEquals(listOf("image_picked"), sent.map { it.name })
        // The single event must carry the same session id that was handed to the editor.
        assertEquals(sessionId, sent[0].params["Session Id"])
    }

    @Test
    fun untickedBoxStoresTrueAndAsksForPermission() {
        val activity = start()
        answerPrompt(ticked = false)
        assertTrue(prefs.getBoolean(key, false))

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(111, request.requestCode)
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Popping the permission screen here empties the queue, so the null check after the denial
        // sees only what the denial itself started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).nextStartedActivity.action)

        activity.onRequestPermissionsResult(111, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        // An interrupted request (no results) counts as a denial too.
        ShadowToast.reset()
        activity.onRequestPermissionsResult(111, arrayOf(), intArrayOf())
        // The reset above matters: without it, the toast from the first denial would still be the
        // latest, and this check would pass even if no new toast were shown.
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())

        activity.onRequestPermissionsResult(111, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertPickerOpened(activity)
    }

    @Test
    fun laterStartSkipsPromptAndCancelledPickFinishes() {
        prefs.putBoolean(key, true)
        grant()
        val activity = start()
        // With an answer already in the preferences, start() shows no prompt and, since the
        // permission is granted, goes straight to the chooser.
        assertNull(ShadowDialog.getLatestDialog())
        val chooser = assertPickerOpened(activity)

        // An OK result without a URI leaves the screen as it is; a cancelled pick finishes it.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent())
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }
}
