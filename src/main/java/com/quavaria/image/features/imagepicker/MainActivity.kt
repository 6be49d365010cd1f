/*
 * Entry screen that takes the user from a one-time analytics consent dialog, through the storage
 * permission, to the system image chooser, and then to the annotation screen with the picked
 * image. onCreate and onNewIntent both start at showGdprPrompt, which shows the dialog only while
 * no value is stored under the disable-analytics key; otherwise, and after the dialog's button,
 * checkStoragePermission runs. That method opens the picker at once if the permission is held, or
 * requests it, and onRequestPermissionsResult opens the picker on a grant. onActivityResult hands
 * the picked URI on with this instance's session id.
 */
package com.quavaria.image.features.imagepicker

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import app.analytics.AnalyticsEventFactory
import app.analytics.AnalyticsEventRelay
import app.preferences.PreferencesManager
import com.quavaria.image.R
import com.quavaria.image.core.AnnotateApplication
import com.quavaria.image.features.annoimage.AnnotateImageActivity
import java.util.UUID
import javax.inject.Inject

class MainActivity : AppCompatActivity() {
    /**
     * Set in onCreate, which runs before the onPause and onResume callbacks that toggle it.
     */
    private lateinit var mContainerLayout: RelativeLayout
    private val tag = "MainActivity"
    /**
     * Lets onActivityResult tell a chooser result from other results.
     */
    private val pickImageRequestCode = 1
    /**
     * Random per activity instance, so every image picked here shares one id, sent both to
     * analytics and to the annotation screen.
     */
    private val sessionId = UUID.randomUUID().toString()

    /**
     * Both injected fields are filled by the graph injection in onCreate; reading them earlier
     * throws because they are lateinit.
     */
    @Inject
    internal lateinit var mPreferencesManager: PreferencesManager

    @Inject
    internal lateinit var mAnalytics: AnalyticsEventRelay

    // 111 is the request code used for the storage permission
    fun requestPermission(@Suppress("UNUSED_PARAMETER") view: View) = checkStoragePermission(111)

    /**
     * The chooser result returns to onActivityResult under pickImageRequestCode; the toast shows
     * while the chooser opens.
     */
    private fun openImagePicker() {
        val galleryIntent = Intent()
        val selectTitle = "Select Picture"
        galleryIntent.type = "image/*"
        galleryIntent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(galleryIntent, selectTitle), pickImageRequestCode)
        Toast.makeText(this, R.string.pick_photo_prompt, Toast.LENGTH_LONG).show()
    }

    /**
     * Both rationale branches send the same request; the answer comes back in
     * onRequestPermissionsResult with the given request code.
     */
    internal fun checkStoragePermission(requestCode: Int) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        requestCode)
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        requestCode)
                // requestCode is an application-defined integer
                // constant. The callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted
            openImagePicker()
        }
    }

    /**
     * Any stored value, true or false, counts as consent already answered, so after one button tap
     * the dialog is skipped.
     */
    private fun showGdprPrompt() {
        val disableAnalyticsKey = getString(R.string.about_disable_analytics_key)
        val hasAnalyticsPreference = mPreferencesManager.contains(disableAnalyticsKey)
        val dialogTheme = ContextThemeWrapper(this@MainActivity, R.style.AlertDialogCustom)
        val builder = AlertDialog.Builder(dialogTheme)
        if (!hasAnalyticsPreference) {
            val inflater = LayoutInflater.from(this@MainActivity)
            val gdprRootView = inflater.inflate(R.layout.gdpr_prompt_view_two, null)
            with(builder) {
                setTitle(null)
                setView(gdprRootView)
                setPositiveButton(getString(R.string.gdpr_prompt_positive),
                        GdprClickListener(this@MainActivity, gdprRootView, disableAnalyticsKey))
                // Not cancelable, so the positive button is the only exit, and it always stores
                // the preference.
                setCancelable(false)
                show()
            }
        } else {
            // Consent already stored: go straight to the permission step with the same code 111.
            checkStoragePermission(111)
        }
    }

    /**
     * Called by GdprClickListener to save the consent choice.
     */
    internal fun putPreference(key: String, value: Boolean) {
        mPreferencesManager.putBoolean(key, value)
    }

    private fun openAnnotateImage(fileUri: Uri) {
        // The event is sent before the annotation screen starts.
        mAnalytics.send(AnalyticsEventFactory.imagePicked(sessionId))

        val annotateImageIntent = Intent(this, AnnotateImageActivity::class.java)
        annotateImageIntent.putExtra("BitmapFileUri", fileUri.toString())
        annotateImageIntent.putExtra("session_id", sessionId)
        startActivity(annotateImageIntent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any non-OK result, such as backing out of the chooser, closes this activity.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                pickImageRequestCode -> {
                    // A missing intent or data URI is ignored and leaves this screen open.
                    val selectedImageFileUri = data?.data

                    if (selectedImageFileUri != null) {
                        openAnnotateImage(selectedImageFileUri)
                    }
                }
                else -> {
                    // An OK result for any other request code acts like a back press.
                    onBackPressed()
                }
            }
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before setContentView so the inflated layout picks up this theme.
        setTheme(R.style.NoActionBar)
        setContentView(R.layout.activity_main)
        // Must come before showGdprPrompt, which reads mPreferencesManager.
        AnnotateApplication.getGraph().inject(this)
        mContainerLayout = findViewById(R.id.container_layout)
        showGdprPrompt()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        // A new intent to an existing instance reruns the consent-or-permission flow, reopening
        // the picker.
        showGdprPrompt()
    }

    override fun onPause() {
        super.onPause()

        // Hidden while another activity, such as the chooser, is on top; onResume shows it again.
        mContainerLayout.visibility = View.GONE
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        // Only the first result is read, as one permission is requested; an empty array from a
        // cancelled request takes the denial branch.
        if ((grantResults.isNotEmpty()) &&
                (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // A grant opens the picker only for code 111; a denial shows the toast for any code.
            when (requestCode) {
                111 -> {
                    // permission was granted, yay!
                    openImagePicker()
                }
            }
        } else {
            Toast.makeText(this,
                    this.resources.getString(R.string.permission_denied),
                    Toast.LENGTH_LONG).show()
            // permission denied
        }
    }

    override fun onResume() {
        super.onResume()

        mContainerLayout.visibility = View.VISIBLE
    }
}
