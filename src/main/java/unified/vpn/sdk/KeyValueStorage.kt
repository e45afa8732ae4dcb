/*
 * Thin wrapper over one private SharedPreferences file named unified_sdk. It offers typed reads, a
 * raw editor, a reset by key suffix, and change listening that returns a cancelable subscription.
 */
package unified.vpn.sdk

import android.content.Context
import android.content.SharedPreferences

fun interface ObservableListener {
    fun onChange(key: String)
}

fun interface ObservableSubscription {
    fun cancel()
}

/** The SDK's shared preferences. */
class KeyValueStorage(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("unified_sdk", Context.MODE_PRIVATE)

    // Preferences keep their listeners weakly, so the live ones are held here.
    private val listeners = HashSet<SharedPreferences.OnSharedPreferenceChangeListener>()

    fun edit(): SharedPreferences.Editor = prefs.edit()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun getLong(key: String, defValue: Long): Long = prefs.getLong(key, defValue)

    /** Removes every key that doesn't end with one of [keep]. */
    fun reset(keep: List<String>) {
        val editor = prefs.edit()
        // Matching is by suffix: with keep = ["token"], "a_token" stays and "a_user" is removed.
        prefs.all.keys.filter { key -> keep.none { key.endsWith(it) } }.forEach { editor.remove(it) }
        // commit writes synchronously, so the removal is stored when reset returns.
        editor.commit()
    }

    fun listen(listener: ObservableListener): ObservableSubscription {
        // A null key from the platform reaches the listener as an empty string.
        val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> listener.onChange(key ?: "") }
        // Added to the set before registering, so a strong reference exists before any change can
        // fire; cancel unregisters first and only then drops it.
        synchronized(listeners) { listeners.add(prefsListener) }
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        return ObservableSubscription {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
            synchronized(listeners) { listeners.remove(prefsListener) }
        }
    }
}
