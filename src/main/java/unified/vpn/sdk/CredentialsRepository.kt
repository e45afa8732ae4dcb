/*
 * Cache-first credential source. load reads CredentialsStorage and, when the stored credentials
 * are unexpired and fit the asked location, returns them as an already finished task; otherwise it
 * asks PartnerApi and stores what comes back. clear() empties the storage.
 */
package unified.vpn.sdk

import com.anchorfree.bolts.Task

/**
 * Serves the stored credentials until their expiry, for the optimal location or one of their
 * servers' countries; otherwise fetches and stores new ones.
 */
class CredentialsRepository<U : User, C : PartnerApiCredentials>(
    private val api: PartnerApi<U, C>,
    private val storage: CredentialsStorage
) {
    @Suppress("UNCHECKED_CAST")
    fun load(location: String): Task<C> {
        val stored = storage.credentials()
        // For example, a stored set with servers in "us" and "de" serves a request for "de", but a
        // request for "fr" triggers a fetch.
        if (stored != null && storage.expiry() > System.currentTimeMillis() &&
            (location == UnifiedSdk.COUNTRY_OPTIMAL || stored.servers.any { it.country == location })
        ) {
            return Task.forResult(stored as C)
        }
        // Only a successful fetch is stored; a failed one leaves the old entry and faults the
        // task.
        return api.credentials(location).onSuccess {
            storage.store(it.result)
            it.result
        }
    }

    fun clear() = storage.clear()
}
