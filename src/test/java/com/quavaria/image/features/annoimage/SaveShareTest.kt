/*
 * Checks that saving and sharing write the annotated photo as a PNG into the app's folder under
 * the public Pictures directory, record it through the content resolver and report the outcome. A
 * refused storage permission must write nothing. Each test grants or denies WRITE_EXTERNAL_STORAGE
 * on the application, opens the editor with EditorHost and clicks menu items. The outcome is not
 * ready right after a click, so the tests wait with idleUntil for something visible before reading
 * files.
 */
package com.quavaria.image.features.annoimage

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.View
import com.quavaria.image.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SaveShareTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The folder is named after the app_name string, inside the public Pictures directory.
     */
    private val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            app.getString(R.string.app_name))

    /**
     * Runs before each test, so external storage reports itself mounted.
     */
    @Before
    fun mountStorage() = ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)

    /** The files the editor recorded in MediaStore. */
    private fun AnnotateImageActivity.written(): List<File> = shadowOf(contentResolver).insertStatements
            .map { File(it.contentValues.getAsString("_data")) }

    @Test
    fun saveWritesAnnotatedPhotoAtItsSizeThenShowsPrompt() {
        // Granted up front, so saving goes ahead without a permission request.
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        // 640 x 400 shows at 320 x 200 on the 320px-wide screen: a text box and an arrow above a pen
        // stroke across its middle, each after a tap on its group.
        val host = EditorHost(640, 400)
        host.tap(ToolType.TEXT)
        // The photo shows at half scale, so this box covers photo pixels (40, 40) to (280, 120).
        host.drag(20f, 20f, 140f, 60f)
        host.tap(ToolType.SHAPE)
        host.drag(180f, 40f, 300f, 40f)
        host.tap(ToolType.DRAW)
        host.drag(40f, 100f, 280f, 100f)
        shadowOf(host.activity).clickMenuItem(R.id.action_save)
        // The prompt becomes visible only after saving has finished; this waits for it.
        idleUntil { host.activity.promptView!!.visibility == View.VISIBLE }

        assertEquals(app.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast())
        val file = host.activity.written().single()
        assertEquals(folder, file.parentFile)
        // The name must be a timestamp of the form yyyy-MM-dd HH:mm:ss followed by .png; the
        // actual name is the failure message.
        assertTrue(file.name, file.name.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.png")))
        val saved = BitmapFactory.decodeFile(file.path)
        // The file keeps the photo's own 640 x 400, not the 320 x 200 it was shown at.
        assertEquals(640 to 400, saved.width to saved.height)
        // Photo pixel (320, 100) is screen (160, 50). That lies between the text box, which ends
        // at x 140, and the arrow, which starts at x 180, so it stays blue.
        assertEquals(Color.BLUE, saved.getPixel(320, 100))
        // The stroke, the text box's corner and the arrow's head, each in the default red.
        for ((x, y) in listOf(320 to 200, 45 to 110, 570 to 80)) {
            val drawn = saved.getPixel(x, y)
            // The colour is checked with channel thresholds rather than equality, so pixels
            // blended at edges still pass. For example, the arrow tip at screen (300, 40) maps to
            // photo (600, 80), and x 570 lies 30 pixels behind it.
            assertTrue(Integer.toHexString(drawn), Color.red(drawn) > 200 && Color.blue(drawn) < 100)
        }
    }

    @Test
    fun shareWritesPhotoAndOffersItToChooser() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        val activity = EditorHost().activity
        shadowOf(activity).clickMenuItem(R.id.action_share)
        // Waits until an activity start has been queued.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the SEND intent in its EXTRA_INTENT extra.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        // The stream is a content URI with MediaStore's "media" authority, not a file URI.
        assertEquals("media", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
        val saved = BitmapFactory.decodeFile(activity.written().single().path)
        // The shared file keeps the default 200 x 150 size of EditorHost.
        assertEquals(200 to 150, saved.width to saved.height)
    }

    @Test
    fun refusedPermissionWritesNothingAndSaysSo() {
        // With the permission denied, both menu actions have to request it.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        val activity = EditorHost().activity
        for (item in listOf(R.id.action_save, R.id.action_share)) {
            // Cleared on each pass, so the share pass waits for its own toast and not the one from
            // save.
            ShadowToast.reset()
            shadowOf(activity).clickMenuItem(item)
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
            // Robolectric records the request without answering it, so the denied result is
            // delivered by hand.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    intArrayOf(PackageManager.PERMISSION_DENIED))
            idleUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())
        }
        // Gives any write started off the main thread time to appear before the test asserts that
        // nothing was written.
        Thread.sleep(200)
        assertTrue(activity.written().isEmpty())
        // isNullOrEmpty also covers a folder that was never created, for which listFiles returns
        // null.
        assertTrue(folder.listFiles().isNullOrEmpty())
    }
}
