/*
 * Builds one carrier's SDK instance. The constructor pulls shared services from DepsLocator, and
 * some of them are provided per client through an identity map that holds the ClientInfo. It wires
 * them into this carrier's config, VPN, backend, CNL and remote config objects. The carrier VPN,
 * backend and config are also put into CarrierDepsHolder's maps under the carrier id. An event bus
 * listener loads remote config on this carrier's login events and restarts the last session after
 * a CONNECTED state switch when the VPN state reads IDLE. clear() cancels that listener and clears
 * the VPN.
 */
package unified.vpn.sdk

import com.anchorfree.bolts.Continuation
import com.anchorfree.bolts.Task
import com.google.gson.Gson
import java.util.concurrent.Callable
import java.util.concurrent.Executors

class UnifiedSdkConcrete(
    val clientInfo: ClientInfo,
    sdkConfig: UnifiedSdkConfig,
    private val sdkConfigSource: UnifiedSdkConfigSource
) : UnifiedSdk {

    private val backendImpl: BackendImpl
    private val deviceIDProvider: DeviceIDProvider
    private val busSubscription: EventBus.BusSubscription
    override val cnl: CarrierCnl
    override val config: Config
    override val remoteConfig: RemoteConfig

    override val backend: Backend
    override val vpn: VpnImpl

    init {
        // Holds only the ClientInfo under the key "client" and is passed as the second argument to
        // every per-client provide call below.
        val identity = hashMapOf<String, Any>(
            Pair<String, Any>(
                "client",
                clientInfo
            )
        )
        val carrierDepsHolder = DepsLocator.instance().provide(
            CarrierDepsHolder::class.java
        )
        val prefs =
            DepsLocator.instance().provide(KeyValueStorage::class.java)
        val startHelper = DepsLocator.instance().provide(
            SwitcherParametersReader::class.java
        )
        deviceIDProvider =
            DepsLocator.instance().provide(DeviceIDProvider::class.java)
        val eventBus =
            DepsLocator.instance().provide(EventBus::class.java)
        val remoteVpnBolts = DepsLocator.instance().provide(
            RemoteVpnBolts::class.java
        )
        val sdkApi = DepsLocator.instance().provide(
            PartnerApi::class.java, identity
        )
        val credentialsRepository = DepsLocator.instance().provide(
            CredentialsRepository::class.java, identity
        )
        val tokenProvider = DepsLocator.instance().provide(
            AccessTokenRepository::class.java, identity
        )
        val gson = DepsLocator.instance().provide(Gson::class.java)
        // The token provider calls tokenProvider.load() on every provide(), so the config reads
        // whatever token is stored at that moment rather than one captured at construction.
        config = CarrierConfigFactory.create(
            gson,
            object : AccessTokenProvider {
                override fun provide(): String = tokenProvider.load()
            },
            prefs,
            sdkApi,
            clientInfo.carrierId
        )
        val carrierVpn = CarrierVpn(
            remoteVpnBolts, credentialsRepository, clientInfo,
            sdkConfigSource, eventBus, startHelper, UnifiedSdkDeps.executor(sdkConfig.getMode())
        )
        // The map is keyed by carrier id, so a second instance for the same carrier overwrites
        // this entry.
        carrierDepsHolder.vpns[clientInfo.carrierId] = carrierVpn
        vpn = VpnImpl(carrierVpn)
        val accessTokenRepository = DepsLocator.instance().provide(
            AccessTokenRepository::class.java, identity
        )
        val carrierBackend = DepsLocator.instance().provide(
            CarrierBackend::class.java,
            identity
        )
        backendImpl = BackendImpl(
            carrierBackend, accessTokenRepository, UnifiedSdkDeps.executor(sdkConfig.getMode())
        )
        backend = backendImpl
        carrierDepsHolder.backends[clientInfo.carrierId] = carrierBackend
        // Each instance creates its own single-thread executor for the CNL, alongside the
        // mode-dependent executor that the VPN and backend also use.
        cnl = CarrierCnl(
            gson,
            prefs,
            clientInfo.carrierId,
            eventBus,
            Executors.newSingleThreadExecutor(),
            UnifiedSdkDeps.executor(sdkConfig.getMode())
        )
        val remoteConfigLoader = DepsLocator.instance().provide(
            RemoteConfigLoader::class.java, identity
        )
        val remoteConfigAccess = DepsLocator.instance().provide(
            RemoteConfigAccess::class.java
        )
        val remoteConfigRepository = RemoteConfigRepository(
            gson, remoteConfigAccess,
            clientInfo.carrierId
        )
        remoteConfig = CarrierRemoteConfig(remoteConfigRepository, remoteConfigLoader)
        carrierDepsHolder.configs[clientInfo.carrierId] = config
        // The listener stays on the shared bus until clear() cancels busSubscription.
        busSubscription = eventBus.register(object : BusListener {
            override fun onReceiveEvent(event: Any) {
                if (event is CarrierLoginEvent) {
                    if (event.carrier == clientInfo.carrierId) {
                        // Only login events whose carrier matches this client trigger a load, and
                        // the event's extras are passed along.
                        remoteConfigLoader.loadConfig(
                            0L,
                            event.extras
                        )
                    }
                } else if (event is StateSwitchEvent) {
                    // The pair's second element carries the ClientInfo of the switching client,
                    // and events for any other carrier end here.
                    if ((event.state.second as ClientInfo).carrierId != clientInfo.carrierId) {
                        return
                    }
                    UnifiedSdk.getVpnState(object : Callback<VpnState> {
                        override fun success(vpnState: VpnState) {
                            // Example: an event with state CONNECTED while the queried state is
                            // IDLE reloads the last start; if the queried state is still
                            // CONNECTED, nothing happens.
                            if (event.state.first == VpnState.CONNECTED && vpnState === VpnState.IDLE) {
                                sdkConfigSource.loadLastStartTask().continueWith(
                                    object : Continuation<SessionConfig?, Void?> {
                                        override fun then(res: Task<SessionConfig?>): Void? {
                                            val lastConfig: SessionConfig? = res.result
                                            // With no saved session config, the result is null and
                                            // no start is attempted.
                                            if (lastConfig != null) {
                                                lastConfig.updateReason(
                                                    "a_network"
                                                )
                                                // The reason is set on the reloaded config before
                                                // starting, and the empty callback means the start's
                                                // outcome is not reported anywhere.
                                                vpn.start(lastConfig, CompletableCallback.EMPTY)
                                            }
                                            return null
                                        }
                                    })
                            }
                        }

                        // If the state cannot be read, the failure is dropped and no restart
                        // happens.
                        override fun failure(vpnException: VpnException) {}
                    })
                }
            }
        })
    }

    override fun clear() {
        // Cancelling the subscription before clearing the VPN stops later bus events from reaching
        // the listener and starting a session.
        busSubscription.cancel()
        vpn.clear()
    }

    override fun getInfo(callback: Callback<SdkInfo>) {
        // Runs on a background thread, so the callback is invoked there rather than on the
        // caller's thread.
        Task.callInBackground(Callable<Void?> {
            val deviceInfo: DeviceInfo = DeviceInfo.from(UnifiedSdkGlobal.context, deviceIDProvider)
            // If the device info map has no "device_id" entry, an empty string is reported
            // instead.
            val deviceId = deviceInfo.asMap(null, clientInfo.carrierId, clientInfo.isClearDeviceId).get("device_id") as String? ?: ""
            callback.success(SdkInfo(deviceId, clientInfo.carrierId, backend.accessToken))
            null
        })
    }
}
