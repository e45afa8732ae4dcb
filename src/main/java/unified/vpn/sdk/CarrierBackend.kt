/*
 * Per-carrier adapter from backend operations to Bolts tasks over PartnerApi. login builds device
 * info from DeviceInfo and the DeviceIDProvider found in DepsLocator, sends it with the auth
 * method, and only after success posts the login event on the EventBus. logout clears local state
 * after the remote call.
 */
package unified.vpn.sdk

import android.os.Bundle
import com.anchorfree.bolts.Task

/** One carrier's backend calls; a login posts CarrierLoginEvent, a logout drops the token and credentials. */
class CarrierBackend(
    private val tokenRepository: AccessTokenRepository,
    private val credentialsRepository: CredentialsRepository<*, *>,
    private val api: PartnerApi<*, *>,
    private val clientInfo: ClientInfo,
    private val eventBus: EventBus
) {
    fun login(auth: AuthMethod, extras: Bundle, analyticsExtras: Bundle): Task<User> {
        val deviceInfo = DeviceInfo.from(UnifiedSdkGlobal.context, DepsLocator.instance().provide(DeviceIDProvider::class.java))
        // The device map is built from this carrier's id and its clear-device-id flag; onSuccess
        // means a failed login posts no event.
        return api.login(auth, deviceInfo.asMap(null, clientInfo.carrierId, clientInfo.isClearDeviceId)).onSuccess {
            eventBus.post(CarrierLoginEvent(clientInfo.carrierId, extras))
            it.result
        }
    }

    /**
     * continueWithTask runs whether the logout call succeeded or failed, so the token and
     * credentials are always cleared, and the original task with its result or error is passed on.
     */
    fun logout(analyticsExtras: Bundle): Task<String> = api.logout().continueWithTask {
        tokenRepository.clear()
        credentialsRepository.clear()
        it
    }

    fun currentUser(analyticsExtras: Bundle): Task<User> = api.currentUser().onSuccess { it.result }

    fun remainingTraffic(analyticsExtras: Bundle): Task<RemainingTraffic> = api.remainingTraffic()

    fun locations(type: ConnectionType, analyticsExtras: Bundle): Task<AvailableLocations> = api.locations(type)

    fun purchase(rawJson: String, type: String, analyticsExtras: Bundle): Task<String> = api.purchase(rawJson, type)

    fun deletePurchase(id: Int, analyticsExtras: Bundle): Task<String> = api.deletePurchase(id)
}
