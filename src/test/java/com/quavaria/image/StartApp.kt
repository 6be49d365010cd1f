/*
 * Drives the app under Robolectric from launch to the editor and writes screenshots along the way.
 * After every action, idle() lets posted main-thread work run. Each activity MainActivity starts
 * is taken from its shadow and built by hand. snapshot draws the decor view, and any dialog
 * showing, into a PNG. The run fails with an error when MainActivity starts no picker or no
 * editor.
 */
package com.quavaria.image

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.view.View
import com.quavaria.image.features.annoimage.AnnotateImageActivity
import com.quavaria.image.features.imagepicker.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start: plays the host's part under Robolectric and nothing more. It starts the launcher
 * activity through the real AnnotateApplication and writes target/screen-main.png; given
 * -Dimage=path it accepts the consent prompt, grants the storage permission, hands the image back
 * as the picker's result and lets MainActivity open the editor, then writes target/screen-editor.png.
 * Not a test: its name keeps it out of the plain `mvn test` run (`mvn -B test -Dtest=StartApp`).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        // setup takes the activity through create, start, resume and visible, so it is laid out
        // before the snapshot.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        snapshot(main, "screen-main.png")
        // Without the property, the run ends after the first screenshot.
        val image = System.getProperty("image") ?: return

        // The permission is granted before the prompt's button is pressed, so whatever the press
        // starts finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                ?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        idle()
        val picker = shadowOf(main).nextStartedActivityForResult
                ?: error("MainActivity started no picker")
        // The picker's own intent is passed back so that the result matches the request
        // MainActivity made; the path is made absolute first.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                Intent().setData(Uri.fromFile(File(image).absoluteFile)))
        idle()
        val editorIntent = shadowOf(main).nextStartedActivity ?: error("MainActivity opened no editor")
        // Robolectric starts no activity by itself, so the editor is built from the captured
        // intent.
        val editor = Robolectric.buildActivity(AnnotateImageActivity::class.java, editorIntent).setup().get()
        // Time passes, as on a device: the palette is worked out on a background thread.
        repeat(20) { Thread.sleep(50); idle() }
        snapshot(editor, "screen-editor.png")
    }

    /**
     * Runs every task queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The activity's window with the dialog that shows over it, if any, as the user sees them. */
    private fun snapshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        // A dialog has its own window outside the decor view, so it is drawn over the page by
        // hand.
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            // An alpha of 128 out of 255 dims the screen to about half.
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            val view: View = dialog.window!!.decorView
            canvas.save()
            // The dialog is centred: a 720 px root (360 dp at xhdpi) with a 560 px dialog gives an
            // offset of (720 - 560) / 2 = 80.
            canvas.translate((root.width - view.width) / 2f, (root.height - view.height) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        // Paths are relative to the working directory.
        File("target").mkdirs()
        // PNG is lossless, so the quality value has no effect.
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("StartApp wrote target/$name")
    }
}
