/*
 * Writes each check change of the switch straight to the activity's preferences under the given
 * key, so the stored value follows the switch.
 */
package com.quavaria.image.features.about

import android.widget.CompoundButton

internal class AnalyticsSwitchListener(
        private val activity: AboutActivity, private val key: String) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        activity.mPreferencesManager.putBoolean(key, isChecked)
    }
}
