/*
 * Stores the SDK's small pieces of state in KeyValueStorage, each class owning its own keys, most
 * of them prefixed with the carrier id so that carriers keep separate tokens, credentials, remote
 * configs and CNL lists. Every write goes through storage.edit() and ends in commit(). JSON values
 * pass through Gson, and readers fall back to an empty value or null when a key was never written.
 */
package unified.vpn.sdk

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.net.InetAddress
import java.util.UUID

/** Makes the device id once and keeps it under the key that reset always keeps. */
class DeviceIDProvider(private val storage: KeyValueStorage) {
    /**
     * The lock stops two concurrent first calls in this process from each making and storing a
     * different id. Once an id is stored, every call returns it.
     */
    @Synchronized
    fun get(): String = storage.getString(KEY) ?: UUID.randomUUID().toString().also {
        storage.edit().putString(KEY, it).commit()
    }

    companion object {
        const val KEY = "pref_hydrasdk_device_id"
    }
}

class DeviceInfo(private val deviceId: String, private val appPackage: String) {

    /** The fields the backend is sent at login; with clearDeviceId the device id is left out. */
    fun asMap(extras: Map<String, String>?, carrierId: String, clearDeviceId: Boolean): Map<String, String> {
        // Copies the extras so the caller's map is never changed. The SDK's own keys are put after
        // the copy, so they win: extras {carrier_id=x} with carrierId "c" give carrier_id=c.
        val map = HashMap(extras ?: emptyMap())
        map["carrier_id"] = carrierId
        map["app_package"] = appPackage
        if (!clearDeviceId) {
            map["device_id"] = deviceId
        }
        return map
    }

    companion object {
        fun from(context: Context, provider: DeviceIDProvider) = DeviceInfo(provider.get(), context.packageName)
    }
}

class AccessTokenRepository(private val storage: KeyValueStorage, carrier: String) {
    /**
     * The key depends only on the carrier, so every repository built for the same carrier reads
     * and writes the same token.
     */
    private val key = carrier + "_com.anchorfree.hydrasdk.KEY_ACCESS_TOKEN"

    fun store(token: String) {
        storage.edit().putString(key, token).commit()
    }

    /**
     * An absent token reads as an empty string rather than null, which isValid treats as not
     * valid.
     */
    fun load(): String = storage.getString(key) ?: ""

    fun getAccessToken(): String = load()

    fun isValid(): Boolean = load().isNotEmpty()

    fun clear() {
        storage.edit().remove(key).commit()
    }

    fun listen(listener: ObservableListener): ObservableSubscription = storage.listen(listener)
}

/** The carrier's last credentials, and their expiry under the key that UnifiedSdkDebug writes. */
class CredentialsStorage(private val storage: KeyValueStorage, carrier: String) {
    private val key = carrier + "_pref_credentials"
    private val expiryKey = carrier + "_com.anchorfree.hydrasdk.credentials.EXP_DATE"
    private val gson = Gson()

    fun credentials(): PartnerApiCredentials? = storage.getString(key)?.let { gson.fromJson(it, PartnerApiCredentials::class.java) }

    fun expiry(): Long = storage.getLong(expiryKey, 0)

    fun store(credentials: PartnerApiCredentials) {
        // Both values go into one edit, so the credentials and their expiry are written together.
        storage.edit().putString(key, gson.toJson(credentials)).putLong(expiryKey, credentials.expireTime).commit()
    }

    fun clear() {
        storage.edit().remove(key).remove(expiryKey).commit()
    }
}

/** Counts the failures of each backend URL; PartnerApi tries the URLs with fewer failures first. */
class ReportUrlPrefs(private val storage: KeyValueStorage, private val gson: Gson) {

    @Synchronized
    fun reportFailure(url: String) {
        // The read, increment and write happen under the lock so concurrent reports in this
        // process don't lose a count. An unseen URL starts at 0, so its first failure stores 1.
        val failures = load()
        failures[url] = (failures[url] ?: 0) + 1
        storage.edit().putString(KEY, gson.toJson(failures)).commit()
    }

    fun order(urls: List<String>): List<String> {
        val failures = load()
        // sortedBy is stable, so URLs with equal counts keep their given order. For example, urls
        // [dead, live] with failures {dead=1} give [live, dead], and after clear() they give
        // [dead, live] again.
        return urls.sortedBy { failures[it] ?: 0 }
    }

    fun clear() {
        storage.edit().remove(KEY).commit()
    }

    private fun load(): MutableMap<String, Int> =
        storage.getString(KEY)?.let { gson.fromJson(it, object : TypeToken<MutableMap<String, Int>>() {}) } ?: HashMap()

    companion object {
        private const val KEY = "pref_url_failures"
    }
}

/** Remote configs, keyed by carrier. */
class RemoteConfigAccess(private val storage: KeyValueStorage) {
    fun update(carrier: String, config: String) {
        storage.edit().putString(carrier + "_pref_remote_config", config).commit()
    }

    fun get(carrier: String): String? = storage.getString(carrier + "_pref_remote_config")
}

class CnlLocalRepository(private val gson: Gson, private val storage: KeyValueStorage) {
    /**
     * The list is kept per carrier, so a carrier that never stored one gets an empty list.
     */
    fun load(carrier: String): List<CnlConfig> =
        storage.getString(key(carrier))?.let { gson.fromJson(it, object : TypeToken<List<CnlConfig>>() {}) } ?: emptyList()

    fun store(carrier: String, configs: List<CnlConfig>) {
        storage.edit().putString(key(carrier), gson.toJson(configs)).commit()
    }

    fun clear(carrier: String) {
        storage.edit().remove(key(carrier)).commit()
    }

    private fun key(carrier: String) = carrier + "_pref_cnl"
}

/** The last addresses a lookup found, for when the next lookup fails. */
class InetAddressesStorage(private val storage: KeyValueStorage, private val key: String) {
    fun save(addresses: List<InetAddress>) {
        // Stored as the addresses' text forms joined by commas. get parses each one back with
        // InetAddress.getByName, which makes no lookup for an address literal.
        storage.edit().putString(key, addresses.joinToString(",") { it.hostAddress!! }).commit()
    }

    fun get(): List<InetAddress> = storage.getString(key)?.split(",")?.map { InetAddress.getByName(it) } ?: emptyList()

    fun reset() {
        storage.edit().remove(key).commit()
    }
}
