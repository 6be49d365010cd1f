/*
 * Wraps one private SharedPreferences file for boolean reads, writes and key checks, with
 * instances made through getOrCreate.
 */
package app.preferences

import android.content.Context

class PreferencesManager private constructor(context: Context) {

    companion object {
        private const val sharedPrefsName = "com.quavaria.image.preferences"

        private var instance: PreferencesManager? = null

        /**
         * Synchronized on the companion; each call builds a new manager over the same file and
         * stores it in instance.
         */
        @Synchronized
        fun getOrCreate(context: Context): PreferencesManager {
            instance = PreferencesManager(context)
            return instance as PreferencesManager
        }
    }

    private val prefs = context.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE)

    fun putBoolean(key: String, value: Boolean) {
        // commit writes synchronously on the calling thread, and its success result is ignored.
        prefs.edit().putBoolean(key, value).commit()
    }

    fun getBoolean(key: String, defaultValue: Boolean) : Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    fun contains(key: String) : Boolean {
        return prefs.contains(key)
    }
}
