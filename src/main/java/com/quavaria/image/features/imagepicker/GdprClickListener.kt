/*
 * Handles the consent dialog's button: it stores the inverse of the check box under the
 * disable-analytics key, then continues to the storage permission check with request code 111.
 */
package com.quavaria.image.features.imagepicker

import android.content.DialogInterface
import android.support.v7.widget.AppCompatCheckBox
import android.view.View
import com.quavaria.image.R

internal class GdprClickListener(private val activity: MainActivity,
                                 private val view: View,
                                 private val disableAnalyticsKey: String) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        val gdprCheckBox: AppCompatCheckBox = view.findViewById(R.id.gdpr_check_box)
        val checked = gdprCheckBox.isChecked
        // Inverted: a ticked box stores false under the disable key.
        activity.putPreference(disableAnalyticsKey, !checked)
        activity.checkStoragePermission(111)
    }
}
