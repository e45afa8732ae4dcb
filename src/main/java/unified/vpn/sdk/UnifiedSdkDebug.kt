/*
 * Offers debug-only helpers that change stored SDK state through services fetched from
 * DepsLocator. They can switch fallback URLs, clear URL rotator stats, overwrite a carrier's
 * access token, shift the stored credentials expiry 30 minutes into the past or the future, and
 * swap the username and password in stored credentials. Every call fetches its dependencies anew
 * and writes straight to storage, and the class keeps no state besides its logger.
 */
package unified.vpn.sdk

import androidx.annotation.Keep
import java.util.concurrent.TimeUnit

/**
 * debug API only
 */
@Keep
class UnifiedSdkDebug {
    fun setUseFallbackUrls(use: Boolean) {
        LOGGER.debug("#DEBUG setUseFallbackUrls: %s", use)
        val configSource: UnifiedSdkConfigSource? = DepsLocator.instance().provide(
            UnifiedSdkConfigSource::class.java
        )
        // The !! throws a NullPointerException if the locator returns no config source.
        configSource!!.setUseFallbackUrls(use)
    }

    fun clearUrlRotatorStats() {
        val prefs: ReportUrlPrefs = DepsLocator.instance().provide(ReportUrlPrefs::class.java)
        prefs.clear()
    }

    fun updateAccessToken(carrier: String, token: String) {
        LOGGER.debug("#DEBUG updateAccessToken: %s", carrier)
        val prefs: KeyValueStorage? = DepsLocator.instance().provide(
            KeyValueStorage::class.java
        )
        // A fresh repository for the given carrier over the shared storage, so store overwrites
        // that carrier's token.
        val tokenRepository = AccessTokenRepository(prefs!!, carrier)
        tokenRepository.store(token)
    }

    fun expireCredentials(carrier: String) {
        LOGGER.debug("#DEBUG expireCredentials: %s", carrier)
        val prefs: KeyValueStorage? = DepsLocator.instance().provide(
            KeyValueStorage::class.java
        )
        // The key is the carrier id followed by a fixed suffix; with now = 1,000,000,000 ms the
        // stored date is 998,200,000, already in the past.
        prefs!!.edit()
            .putLong(
                (carrier
                        + "_com.anchorfree.hydrasdk.credentials.EXP_DATE"),
                (System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(30))
            )
            .apply()
    }

    fun notExpireCredentials(carrier: String) {
        LOGGER.debug("#DEBUG notExpireCredentials: %s", carrier)
        val prefs: KeyValueStorage? = DepsLocator.instance().provide(
            KeyValueStorage::class.java
        )
        // Same key as above but 30 minutes ahead, for example 1,000,000,000 becomes 1,001,800,000.
        prefs!!.edit()
            .putLong(
                (carrier
                        + "_com.anchorfree.hydrasdk.credentials.EXP_DATE"),
                (System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30))
            )
            .apply()
    }

    fun expireCredentialsUserNamePassword(carrier: String, userName: String, password: String) {
        LOGGER.debug("#DEBUG expireCredentialsUserNamePassword: %s username: %s", carrier, userName)
        val prefs: KeyValueStorage? = DepsLocator.instance().provide(
            KeyValueStorage::class.java
        )
        val credentialsStorage = CredentialsStorage(prefs!!, carrier)

        // Every stored field is copied unchanged except userName and password; when nothing is
        // stored yet, storage is left untouched.
        val stored: PartnerApiCredentials? = credentialsStorage.credentials()
        if (stored != null) {
            val updated: PartnerApiCredentials =
                PartnerApiCredentials(
                    stored.protocol,
                    userName,
                    password,
                    stored.cert,
                    stored.ipaddr,
                    stored.openVpnCert,
                    stored.clientIp,
                    stored.createTime,
                    stored.expireTime,
                    stored.hydraCert,
                    stored.userCountry,
                    stored.userCountryRegion,
                    stored.servers,
                    stored.proxy,
                    stored.config,
                    stored.hydraRoutes
                )
            credentialsStorage.store(updated)
        } else {
            LOGGER.debug("#DEBUG expireCredentialsUserNamePassword stored creds are empty. Connect first time")
        }
    }

    companion object {
        private val LOGGER: Logger = Logger.create("UnifiedSdkDebug")
    }
}
