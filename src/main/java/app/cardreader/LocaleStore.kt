/*
 * Saves the chosen locale code under "preferred_locale" in the private "sp" preferences file.
 * apply writes it asynchronously.
 */
package app.cardreader

import android.content.Context

class LocaleStore(context: Context) {
    private val prefs = context.getSharedPreferences("sp", Context.MODE_PRIVATE)

    fun saveLocale(localeCode: String) {
        prefs.edit()
            .putString("preferred_locale", localeCode)
            .apply()
    }
}
