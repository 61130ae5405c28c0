package name.dortalio.netmode

import android.content.Context
import android.content.res.Configuration

/** The app's settings; the outside addresses it calls are settings too, so tests point them here. */
class AppSettings(private val context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** darkTheme follows the system until it is set; baseline is null unless one is stored. */
    data class Values(val darkTheme: Boolean, val baseline: String?)

    fun current() = Values(
        prefs.getBoolean(
            "dark_theme",
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        ),
        prefs.getString("baseline", null)
    )

    /** A service address: the stored one, else the real service's. */
    fun address(key: String, default: String): String = prefs.getString(key, null) ?: default
}
