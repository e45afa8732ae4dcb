/*
 * Reads and writes the SDK's settings as entries in KeyValueStorage: flags as longs, and lists and
 * configs as Gson JSON. Flags, client entries and backend URLs are written with apply(), and the
 * last start with commit(). Transports and the notification config are written with commit() on
 * the background executor, returning a Task that completes after the write. Readers give empty
 * lists, a default notification config or null when a key is absent.
 */
package unified.vpn.sdk

import com.anchorfree.bolts.Task
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/** The SDK's settings, kept in KeyValueStorage so that both processes see them. */
class UnifiedSdkConfigSource(private val storage: KeyValueStorage, private val gson: Gson) {

    fun registerClient(name: String, clientInfo: ClientInfo, config: UnifiedSdkConfig) {
        // Each client gets its own key, the prefix followed by its name, so removeClient drops
        // only that client.
        storage.edit().putString(KEY_CLIENT + name, gson.toJson(clientInfo)).apply()
    }

    fun removeClient(name: String) {
        storage.edit().remove(KEY_CLIENT + name).apply()
    }

    fun setUseFallbackUrls(enabled: Boolean) = putFlag(KEY_FALLBACK, enabled)

    fun isUseFallbackUrls() = flag(KEY_FALLBACK, false)

    fun setReconnectionEnabled(enabled: Boolean) = putFlag(KEY_RECONNECT, enabled)

    fun isReconnectionEnabled() = flag(KEY_RECONNECT, false)

    fun setAnalyticsEnabled(enabled: Boolean) = putFlag(KEY_ANALYTICS, enabled)

    fun isAnalyticsEnabled() = flag(KEY_ANALYTICS, true)

    fun saveBackendUrls(urls: List<String>) {
        storage.edit().putString(KEY_URLS, gson.toJson(urls)).apply()
    }

    fun backendUrls(): List<String> = read(KEY_URLS, object : TypeToken<List<String>>() {}) ?: emptyList()

    fun storeTransports(transports: List<TransportConfig>): Task<Void?> = store(KEY_TRANSPORTS, transports)

    fun transports(): List<TransportConfig> = read(KEY_TRANSPORTS, object : TypeToken<List<TransportConfig>>() {}) ?: emptyList()

    fun storeNotification(config: SdkNotificationConfig): Task<Void?> = store(KEY_NOTIFICATION, config)

    fun notificationConfig(): SdkNotificationConfig =
        read(KEY_NOTIFICATION, TypeToken.get(SdkNotificationConfig::class.java)) ?: SdkNotificationConfig()

    fun saveLastStart(config: SessionConfig) {
        storage.edit().putString(KEY_LAST_START, gson.toJson(config)).commit()
    }

    /**
     * The Task's result is null when no start was saved.
     */
    fun loadLastStartTask(): Task<SessionConfig?> = Task.call { read(KEY_LAST_START, TypeToken.get(SessionConfig::class.java)) }

    private fun putFlag(key: String, enabled: Boolean) {
        storage.edit().putLong(key, if (enabled) 1 else 0).apply()
    }

    /**
     * A missing key reads as the default encoded as 1 or 0, so analytics is on and the other flags
     * are off until set. Any stored value other than 1 reads as false.
     */
    private fun flag(key: String, default: Boolean) = storage.getLong(key, if (default) 1 else 0) == 1L

    private fun store(key: String, value: Any): Task<Void?> = Task.callInBackground {
        storage.edit().putString(key, gson.toJson(value)).commit()
        null
    }

    private fun <T> read(key: String, type: TypeToken<T>): T? = storage.getString(key)?.let { gson.fromJson(it, type) }

    companion object {
        private const val KEY_CLIENT = "pref_client:"
        private const val KEY_FALLBACK = "pref_use_fallback_urls"
        private const val KEY_RECONNECT = "pref_reconnection_enabled"
        private const val KEY_ANALYTICS = "pref_analytics_enabled"
        private const val KEY_URLS = "pref_backend_urls"
        private const val KEY_TRANSPORTS = "pref_transports"
        private const val KEY_NOTIFICATION = "pref_notification_config"
        private const val KEY_LAST_START = "pref_last_start"
    }
}
