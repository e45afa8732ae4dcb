/*
 * Wraps a ProtectedDns resolver with a stored fallback for OkHttp. Each non-empty lookup result is
 * saved to InetAddressesStorage, while an empty result or any thrown error returns the saved list
 * instead. clear resets the resolver, and clearCache empties the stored fallback.
 */
package unified.vpn.sdk

import java.net.InetAddress
import okhttp3.Dns

class CachedDns(
    private val delegate: ProtectedDns,
    private val storage: InetAddressesStorage
) : Dns {

    // Falls back to the stored addresses when the lookup fails or finds nothing
    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            val addresses = delegate.lookup(hostname)
            if (addresses.isNotEmpty()) {
                // The hostname is not passed to storage, so the fallback is the last saved list
                // whichever host it came from.
                storage.save(addresses)
                return addresses
            } else {
                return storage.get()
            }
        } catch (ignored: Throwable) {
            LOGGER.error(ignored, "Unable to lookup, return data from cache")
            storage.get()
        }
    }

    fun clear() {
        LOGGER.verbose("Clear")
        delegate.clear()
    }

    fun clearCache() {
        LOGGER.verbose("Clear cache")
        storage.reset()
    }

    companion object {
        private val LOGGER = Logger.create("CachedDns")
    }
}
