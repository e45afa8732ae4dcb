package unified.vpn.sdk

import com.anchorfree.bolts.Continuation
import com.anchorfree.bolts.Task
import com.google.gson.Gson
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * One instance per carrier id. Its vpn, backend and config are registered in the shared
 * CarrierDepsHolder under that id, so a second instance with the same id replaces those entries.
 */
class UnifiedSdkConcrete(
    clientInfo: ClientInfo,
    sdkConfig: UnifiedSdkConfig,
    sdkConfigSource: UnifiedSdkConfigSource
) : unified.vpn.sdk.UnifiedSdk {

    val clientInfo: ClientInfo
    private val sdkConfigSource: unified.vpn.sdk.UnifiedSdkConfigSource
    private val backendImpl: BackendImpl
    private val deviceIDProvider: unified.vpn.sdk.DeviceIDProvider
    private val busSubscription: unified.vpn.sdk.EventBus.BusSubscription
    override val cnl: unified.vpn.sdk.CarrierCnl
    override val config: unified.vpn.sdk.Config
    override val remoteConfig: unified.vpn.sdk.RemoteConfig

    override val backend: unified.vpn.sdk.Backend
    override val vpn: unified.vpn.sdk.VpnImpl

    init {
        this.clientInfo = clientInfo
        this.sdkConfigSource = sdkConfigSource
        // Passed to the per-client lookups below so that repositories and APIs are resolved for
        // this client.
        val identity = hashMapOf<String, Any>(
            Pair<String, Any>(
                "client",
                this@UnifiedSdkConcrete.clientInfo
            )
        )
        val carrierDepsHolder = DepsLocator.instance().provide(
            CarrierDepsHolder::class.java
        ) as CarrierDepsHolder
        val prefs =
            DepsLocator.instance().provide(KeyValueStorage::class.java) as unified.vpn.sdk.KeyValueStorage
        val startHelper = DepsLocator.instance().provide(
            SwitcherParametersReader::class.java
        ) as SwitcherParametersReader
        deviceIDProvider =
            DepsLocator.instance().provide(unified.vpn.sdk.DeviceIDProvider::class.java) as unified.vpn.sdk.DeviceIDProvider
        val eventBus =
            DepsLocator.instance().provide(unified.vpn.sdk.EventBus::class.java) as unified.vpn.sdk.EventBus
        val remoteVpnBolts = DepsLocator.instance().provide(
            RemoteVpnBolts::class.java
        ) as RemoteVpnBolts
        val sdkApi = DepsLocator.instance().provide(
            PartnerApi::class.java, identity
        ) as PartnerApi
        val credentialsRepository = DepsLocator.instance().provide(
            CredentialsRepository::class.java, identity
        ) as CredentialsRepository
        val tokenProvider = DepsLocator.instance().provide(
            AccessTokenRepository::class.java, identity
        ) as AccessTokenRepository
        val gson = DepsLocator.instance().provide(Gson::class.java) as Gson
        // The token is read through tokenProvider on every provide() call, so the config sees
        // tokens stored after construction.
        config = CarrierConfigFactory.create(
            gson,
            object : AccessTokenProvider {
                override fun provide(): String = tokenProvider.load()
            },
            prefs,
            sdkApi,
            this@UnifiedSdkConcrete.clientInfo.carrierId
        )
        val carrierVpn = CarrierVpn(
            remoteVpnBolts, credentialsRepository, this@UnifiedSdkConcrete.clientInfo,
            this@UnifiedSdkConcrete.sdkConfigSource, eventBus, startHelper, unified.vpn.sdk.UnifiedSdkDeps.executor(sdkConfig.getMode())
        )
        // Registered under this carrier's id, so code that holds only the id can reach this
        // client's CarrierVpn.
        carrierDepsHolder.vpns[this@UnifiedSdkConcrete.clientInfo.carrierId] = carrierVpn
        vpn = unified.vpn.sdk.VpnImpl(carrierVpn)
        val accessTokenRepository = DepsLocator.instance().provide(
            AccessTokenRepository::class.java, identity
        ) as AccessTokenRepository
        val carrierBackend = DepsLocator.instance().provide(
            CarrierBackend::class.java,
            identity
        ) as CarrierBackend
        backendImpl = unified.vpn.sdk.BackendImpl(
            carrierBackend, accessTokenRepository, unified.vpn.sdk.UnifiedSdkDeps.executor(sdkConfig.getMode())
        )
        this@UnifiedSdkConcrete.backend = backendImpl
        carrierDepsHolder.backends[this@UnifiedSdkConcrete.clientInfo.carrierId] = carrierBackend
        cnl = unified.vpn.sdk.CarrierCnl(
            gson,
            prefs,
            this@UnifiedSdkConcrete.clientInfo.carrierId,
            eventBus,
            Executors.newSingleThreadExecutor(),
            unified.vpn.sdk.UnifiedSdkDeps.executor(sdkConfig.getMode())
        )
        val remoteConfigLoader = DepsLocator.instance().provide(
            RemoteConfigLoader::class.java, identity
        ) as RemoteConfigLoader
        val remoteConfigAccess = DepsLocator.instance().provide(
            RemoteConfigAccess::class.java
        ) as unified.vpn.sdk.RemoteConfigAccess
        val remoteConfigRepository = RemoteConfigRepository(
            gson, remoteConfigAccess,
            this@UnifiedSdkConcrete.clientInfo.carrierId
        )
        remoteConfig = unified.vpn.sdk.CarrierRemoteConfig(remoteConfigRepository, remoteConfigLoader)
        carrierDepsHolder.configs[this@UnifiedSdkConcrete.clientInfo.carrierId] = config
        // The subscription is kept so that clear() can cancel it. Until then, every bus event
        // passes through this listener.
        busSubscription = eventBus.register(object : unified.vpn.sdk.BusListener {
            override fun onReceiveEvent(event: Any) {
                // Only logins for this client's carrier trigger a remote config load, with the
                // login's extras passed through.
                if (event is CarrierLoginEvent) {
                    if ((event as CarrierLoginEvent).carrier == this@UnifiedSdkConcrete.clientInfo.carrierId) {
                        remoteConfigLoader.loadConfig(
                            0L,
                            (event as CarrierLoginEvent).extras
                        )
                    }
                } else if (event is unified.vpn.sdk.StateSwitchEvent) {
                    // The second element of the state pair is cast unconditionally, so a
                    // StateSwitchEvent whose second element is not a ClientInfo throws here.
                    // Events for other carriers are ignored.
                    if ((event.state.second as ClientInfo).carrierId != this@UnifiedSdkConcrete.clientInfo.carrierId) {
                        return
                    }
                    unified.vpn.sdk.UnifiedSdk.Companion.getVpnState(object :
                        unified.vpn.sdk.Callback<VpnState> {
                        override fun success(vpnState: VpnState) {
                            // Restart only when the event says CONNECTED but the SDK now reports
                            // IDLE. The last start config is reused with the reason set to
                            // "a_network".
                            if (event.state!!.first == VpnState.CONNECTED && vpnState === VpnState.IDLE) {
                                sdkConfigSource.loadLastStartTask().continueWith(
                                    object :
                                        Continuation<unified.vpn.sdk.SessionConfig?, Void?> {
                                        override fun then(res: Task<unified.vpn.sdk.SessionConfig?>): Void? {
                                            val lastConfig: unified.vpn.sdk.SessionConfig? = res.result
                                            // With no saved start config, nothing is started and
                                            // the VPN stays idle.
                                            if (lastConfig != null) {
                                                lastConfig.updateReason(
                                                    "a_network"
                                                )
                                                vpn.start(lastConfig, unified.vpn.sdk.CompletableCallback.EMPTY)
                                            }
                                            return null
                                        }
                                    })
                            }
                        }

                        // If the state lookup fails, no restart is attempted.
                        override fun failure(vpnException: VpnException) {}
                    })
                }
            }
        })
    }

    /**
     * The bus listener is cancelled before the vpn is cleared, so a state event arriving during
     * clear cannot start a new session.
     */
    override fun clear() {
        busSubscription.cancel()
        vpn.clear()
    }

    override fun getInfo(callback: unified.vpn.sdk.Callback<SdkInfo>) {
        // Device info is built off the caller's thread. The callback is invoked on the background
        // thread, not on the caller's thread.
        Task.callInBackground(Callable<Void?> {
            val deviceInfo: unified.vpn.sdk.DeviceInfo = unified.vpn.sdk.DeviceInfo.Companion.from(unified.vpn.sdk.UnifiedSdkGlobal.context, deviceIDProvider)
            // If no "device_id" entry is present, an empty string is reported instead of null.
            val deviceId = deviceInfo.asMap(null, this@UnifiedSdkConcrete.clientInfo.carrierId, this@UnifiedSdkConcrete.clientInfo.isClearDeviceId).get("device_id") as String? ?: ""
            callback.success(SdkInfo(deviceId, this@UnifiedSdkConcrete.clientInfo.carrierId, backend.accessToken))
            null
        })
    }
}
