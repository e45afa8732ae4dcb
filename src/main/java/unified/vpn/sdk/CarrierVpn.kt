/*
 * Per-carrier VPN starter that also watches the shared remote VPN. start saves the session config,
 * loads credentials for its location, builds start parameters through SwitcherParametersReader,
 * and starts the remote VPN; on success it marks this carrier active. The listener registered at
 * construction resets that flag on any CONNECTING state or error. clear() must be called to detach
 * it.
 */
package unified.vpn.sdk

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import unified.vpn.sdk.BoltsExtensions.Companion.callbackContinue

/**
 * Starts the remote VPN with this carrier's credentials. When a session it started drops with an
 * error and reconnection is on, it posts StateSwitchEvent(CONNECTED to its ClientInfo).
 */
class CarrierVpn(
    private val remoteVpn: RemoteVpnBolts,
    private val credentialsRepository: CredentialsRepository<*, *>,
    private val clientInfo: ClientInfo,
    private val configSource: UnifiedSdkConfigSource,
    private val eventBus: EventBus,
    private val startHelper: SwitcherParametersReader,
    private val callbackExecutor: Executor
) {
    /**
     * Set only after a start made by this instance succeeds; written from task continuations and
     * listener callbacks, hence volatile.
     */
    @Volatile
    private var active = false

    private val listener = object : VpnStateListener {
        // Any start, this carrier's or another's, ends the session this one may have had.
        override fun vpnStateChanged(state: VpnState) {
            if (state == VpnState.CONNECTING) active = false
        }

        override fun vpnError(e: VpnException) {
            // The flag is read before it is reset, so only the first error after a successful
            // start can post the event; later errors find it false.
            if (active && configSource.isReconnectionEnabled()) {
                eventBus.post(StateSwitchEvent(VpnState.CONNECTED to clientInfo))
            }
            active = false
        }
    }

    init {
        remoteVpn.delegate.addVpnListener(listener)
    }

    fun start(sessionConfig: SessionConfig, callback: CompletableCallback) {
        // Saved before credentials load, so the last start is recorded even when loading or
        // starting fails.
        configSource.saveLastStart(sessionConfig)
        credentialsRepository.load(sessionConfig.location).onSuccessTask { task ->
            val credentials: PartnerApiCredentials = task.result
            val params = startHelper.customParams(credentials, StartConfig(sessionConfig, clientInfo))
            remoteVpn.start(Credentials(params, credentials.config, sessionConfig.reason))
        }.onSuccess { active = true }.continueWith(callbackContinue<Unit>(callback), callbackExecutor)
    }

    fun clear() {
        remoteVpn.delegate.removeVpnListener(listener)
    }
}

class VpnImpl(private val carrierVpn: CarrierVpn) : Vpn {
    override fun start(sessionConfig: SessionConfig, callback: CompletableCallback) = carrierVpn.start(sessionConfig, callback)

    fun clear() = carrierVpn.clear()
}

/** Each carrier's vpn, backend and config, by carrier id. */
class CarrierDepsHolder {
    /**
     * Concurrent maps let carriers be added and looked up from different threads without a lock.
     */
    val vpns = ConcurrentHashMap<String, CarrierVpn>()
    val backends = ConcurrentHashMap<String, CarrierBackend>()
    val configs = ConcurrentHashMap<String, Config>()
}
