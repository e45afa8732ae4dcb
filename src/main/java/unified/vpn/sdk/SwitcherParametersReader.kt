/*
 * Packs the credentials and start config into a Bundle as JSON under two fixed keys, and reads
 * them back. customParams is the writer and the other methods are the readers, so the keys must
 * match on both sides.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.google.gson.Gson

/** Reads back what CarrierVpn puts in the customParams of the credentials it starts the VPN with. */
class SwitcherParametersReader(private val gson: Gson) {

    fun customParams(credentials: PartnerApiCredentials, startConfig: StartConfig): Bundle = Bundle().apply {
        putString(KEY_CREDENTIALS, gson.toJson(credentials))
        putString(KEY_START_CONFIG, gson.toJson(startConfig))
    }

    fun startConfigFromResponse(params: Bundle): StartConfig =
        gson.fromJson(params.getString(KEY_START_CONFIG), StartConfig::class.java)

    /**
     * Null when the bundle holds no credentials.
     */
    fun credentialsFromResponse(params: Bundle): PartnerApiCredentials? =
        params.getString(KEY_CREDENTIALS)?.let { gson.fromJson(it, PartnerApiCredentials::class.java) }

    fun clientInfo(params: Bundle): ClientInfo = startConfigFromResponse(params).clientInfo

    companion object {
        private const val KEY_CREDENTIALS = "extra:credentials"
        private const val KEY_START_CONFIG = "extra:start:config"
    }
}
