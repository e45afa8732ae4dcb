/*
 * Delayed remote-config fetch: loadConfig waits delayMs, asks PartnerApi for the config and, on
 * success, writes it into RemoteConfigAccess under this carrier before returning the raw text. A
 * failed fetch skips the update and faults the returned task.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.anchorfree.bolts.Task
import com.google.gson.Gson

/** Loads the carrier's remote config from its backend into RemoteConfigAccess. */
class RemoteConfigLoader(
    private val api: PartnerApi<*, *>,
    private val access: RemoteConfigAccess,
    private val carrier: String
) {
    fun loadConfig(delayMs: Long, extras: Bundle): Task<String> = Task.delay(delayMs).onSuccessTask { api.remoteConfig() }.onSuccess {
        // access is updated before the result is passed on, so continuations of the returned task
        // run after the update.
        access.update(carrier, it.result)
        it.result
    }
}

class RemoteConfigRepository(gson: Gson, access: RemoteConfigAccess, carrier: String)

class CarrierRemoteConfig(repository: RemoteConfigRepository, loader: RemoteConfigLoader) : RemoteConfig

object CarrierConfigFactory {
    fun create(gson: Gson, tokenProvider: AccessTokenProvider, storage: KeyValueStorage, api: PartnerApi<*, *>, carrier: String): Config =
        object : Config {}
}
