/*
 * Saves, loads and forgets one manual proxy in a private preferences file, with one key per field.
 * load rebuilds the proxy through ManualProxySettings, so stored values meet the same checks as
 * new ones.
 */
package storage

import android.content.Context
import probe.ProxyType
import proxy.ManualProxySettings

/** Keeps one manual proxy in the app's private preferences. */
class ManualProxySettingsStore(context: Context) {
    private val prefs = context.getSharedPreferences("manual_proxy", Context.MODE_PRIVATE)

    /** Null when nothing is stored; a stored value that no longer reads throws. */
    fun load(): ManualProxySettings? {
        // A missing host means nothing is stored. If the host is there, a missing type makes
        // valueOf throw IllegalArgumentException, and a missing port gives 0, which the
        // constructor rejects.
        val host = prefs.getString("host", null) ?: return null
        return ManualProxySettings(
            ProxyType.valueOf(prefs.getString("type", null).orEmpty()),
            host,
            prefs.getInt("port", 0),
            prefs.getString("user", null),
            prefs.getString("password", null)
        )
    }

    fun save(settings: ManualProxySettings) {
        // putString with null removes the key, so a null user or password loads back as null;
        // apply writes in the background.
        prefs.edit()
            .putString("type", settings.type.name)
            .putString("host", settings.host)
            .putInt("port", settings.port)
            .putString("user", settings.user)
            .putString("password", settings.password)
            .apply()
    }

    fun clear() {
        // Removes every key in the file, so load returns null afterwards.
        prefs.edit().clear().apply()
    }
}
