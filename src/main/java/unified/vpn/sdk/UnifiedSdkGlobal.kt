/*
 * Wires up the SDK for the whole process. The constructor pulls its dependencies from DepsLocator,
 * builds the switchable credentials source, and registers three composite listeners on the remote
 * VPN delegate. Each of those listeners wraps one of the public listener lists and dispatches on
 * CALLBACK_EXECUTOR. The VPN process also starts notifications and internal reporting, and the
 * main process starts the connection probe service. The companion reaches the single instance
 * through SdkInitProvider.global and keeps named UnifiedSdkConcrete objects in sdkMap, registering
 * each name with the config source when it is created and unregistering it when it is cleared.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import com.anchorfree.bolts.Task
import com.anchorfree.bolts.await
import com.anchorfree.toolkit.utils.ObjectHelper
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UnifiedSdkGlobal(private val context: Context) {

    /**
     * Named SDK instances. They are written only inside synchronized(getInstance()) blocks in the
     * companion, while getInstance(name) reads them without taking the lock.
     */
    private var sdkMap: MutableMap<String, UnifiedSdkConcrete> = ConcurrentHashMap<String, UnifiedSdkConcrete>()

    private val eventBus: EventBus = DepsLocator.instance().provide(EventBus::class.java)
    private val remoteVpn: RemoteVpnBolts = DepsLocator.instance().provide(RemoteVpnBolts::class.java)

    private val configSource: UnifiedSdkConfigSource = DepsLocator.instance().provide(UnifiedSdkConfigSource::class.java)
    /**
     * The three public lists are copy-on-write, so iterating one sees a snapshot even while other
     * threads add or remove listeners.
     */
    val vpnStateListeners: MutableList<VpnStateListener> = CopyOnWriteArrayList()
    val vpnCallbacks: MutableList<VpnCallback<Parcelable>> = CopyOnWriteArrayList<VpnCallback<Parcelable>>()
    val trafficCallbacks: MutableList<TrafficListener> = CopyOnWriteArrayList()
    private val storeHelper: KeyValueStorage = DepsLocator.instance().provide(KeyValueStorage::class.java)
    private val gson: Gson = DepsLocator.instance().provide(Gson::class.java)
    val credentialsSource: SwitchableCredentialsSource
    private val sessionInfoUseCase: SessionInfoUseCase
    /**
     * This IO-dispatcher scope is shared by telemetry, session info, the notification service,
     * internal reporting and getStatus.
     */
    private val backgroundScope: CoroutineScope = CoroutineScope(Dispatchers.IO)
    private val logDelegate: UnifiedLogDelegate

    init {
        val startHelper: SwitcherParametersReader = DepsLocator.instance().provide(SwitcherParametersReader::class.java)
        val sourceFactory: SwitchableSourceFactory = DepsLocator.instance().provide(SwitchableSourceFactory::class.java)
        val credsSourcePicker: CredsSourcePicker = DepsLocator.instance().provide(CredsSourcePicker::class.java)
        val remoteFileListener: RemoteFileListener = createRemoteFileListener(storeHelper, gson)
        // The source is registered as a singleton right after it is built, so later
        // DepsLocator.provide calls for SwitchableCredentialsSource return this same object.
        credentialsSource = SwitchableCredentialsSource(gson, storeHelper, configSource, startHelper, sourceFactory, credsSourcePicker, remoteFileListener)

        DepsLocator.instance().registerSingleton(SwitchableCredentialsSource::class.java, credentialsSource)

        // Because each composite wraps one of the public lists, adding to vpnStateListeners,
        // vpnCallbacks or trafficCallbacks is enough to receive delegate events.
        remoteVpn.delegate.addVpnListener(CompositeVpnListener(vpnStateListeners, eventBus, logger, CALLBACK_EXECUTOR))
        remoteVpn.delegate.addVpnCallback(CompositeVpnCallListener(vpnCallbacks, logger, CALLBACK_EXECUTOR))
        remoteVpn.delegate.addTrafficListener(CompositeTrafficListener(trafficCallbacks, eventBus, logger, CALLBACK_EXECUTOR))

        val remoteDaemonService: RemoteDaemonService = DepsLocator.instance().provide(RemoteDaemonService::class.java)
        val ucrTrackerFactory: UcrTrackerFactory = DepsLocator.instance().provide(UcrTrackerFactory::class.java)
        val delegateFactory = TelemetryDelegateFactory(context)
        val telemetry: Telemetry = Telemetry(configSource, eventBus, ucrTrackerFactory.create(), delegateFactory, backgroundScope)
        // Telemetry becomes the global Tracker delegate in every process, before the
        // process-specific branches run.
        Tracker.INSTANCE.setTrackerDelegate(telemetry)
        // This is assigned before the branches because both the InternalReporting session provider
        // and getStatus read it.
        sessionInfoUseCase = SessionInfoUseCase(remoteVpn, startHelper, backgroundScope)
        // Neither the notification service nor InternalReporting is kept in a field here.
        if (ProcessUtils.isVpnProcess(context)) {
            createRemoteFileListener(storeHelper, gson)
            createCnlAndNotifications(context, remoteDaemonService)

            InternalReporting(
                configSource,
                delegateFactory,
                LatencyCalculator(),
                ucrTrackerFactory.create("internal"),
                InternalTestFrequency(storeHelper),
                gson,
                eventBus,
                object : InternalReporting.SessionProvider {
                    // Suspends until sessionInfoUseCase yields the current session.
                    override suspend fun provide(): SessionInfo {
                        return sessionInfoUseCase.getStatus()
                    }
                },
                backgroundScope
            )
        }
        // Main-process only. It builds the connection status provider, the probes and the probe
        // service.
        if (ProcessUtils.isMainProcess(context)) {
            val ipInfoFetcher = IpInfoFetcher(SdkNetworkLayer(context, HttpClientConfigurer.EMPTY, VpnRouter.EMPTY))
            val resultsUploader = ProbeResultsUploader(ipInfoFetcher)
            val networkTypeSource = DepsLocator.instance().provide(NetworkTypeSource::class.java)

            val connectionStatusProvider = object : ConnectionStatusProvider {
                override suspend fun getConnectionStatus(): ConnectionStatus {
                    // await bridges the Bolts task into this suspend call.
                    return remoteVpn.getConnectionStatus().await()
                }

                override suspend fun getConnectionInfo(): SdkConnectionInfo? {
                    // When the remote VPN has no last credentials, the let block is skipped and
                    // the result is null.
                    val credentials = remoteVpn.getLastCredentials().await()
                    return credentials?.let {
                        // A fresh reader parses the credentials' customParams bundle into the
                        // start config. The probe user comes from
                        // sessionConfig.extras["probe_user"] and is an empty string when that
                        // extra is missing or null.
                        val startHelper = SwitcherParametersReader(gson)
                        val responseBundle: Bundle = it.customParams
                        val startConfig = startHelper.startConfigFromResponse(responseBundle)
                        val targetCountry = getTargetCountry(startHelper, responseBundle)
                        SdkConnectionInfo(
                            startConfig.sessionConfig.location,
                            startConfig.sessionConfig.transport,
                            targetCountry,
                            startConfig.clientInfo.carrierId,
                            hashMapOf("user" to (startConfig.sessionConfig.extras["probe_user"] as String? ?: ""))
                        )
                    }
                }
            }
            // Router that never bypasses sockets
            val vpnRouter = object : VpnRouter {
                override fun bypassSocket(fileDescriptor: Int): Boolean = false

                override fun bypassSocket(fileDescriptor: ParcelFileDescriptor): Boolean = false
            }
            // The plain connection probe gets VpnRouter.EMPTY, while the full network probe gets
            // the never-bypass router above.
            val connectionTest = SdkConnectionTest(
                SdkConnectionProbe(sdkNetworkLayer = SdkNetworkLayer(context = context, configurator = HttpClientConfigurer.EMPTY, vpnRouter = VpnRouter.EMPTY)),
                DefaultNetworkProbeFactory().createNetworkFullProbe(context, vpnRouter, networkTypeSource),
                connectionStatusProvider = connectionStatusProvider
            )
            // No reference to the service is kept. The factory and the service each get a new IO
            // scope of their own, separate from backgroundScope.
            ConnectionProbeService(
                ConnectionProbeFactory(
                    ProbeConfig(30, TimeUnit.MINUTES.toSeconds(2)),
                    remoteVpn.delegate,
                    configSource,
                    connectionTest,
                    connectionStatusProvider,
                    resultsUploader,
                    CoroutineScope(Dispatchers.IO),
                ),
                eventBus,
                connectionStatusProvider,
                ipInfoFetcher,
                CoroutineScope(Dispatchers.IO),
            )
        }
        // Logging is set up last. The chosen delegate becomes the global Logger delegate and a
        // DepsLocator singleton, and setLoggingLevel later reaches it through the logDelegate
        // field.
        val externalDeps: DepsData = DepsLocator.instance().provide(DepsData::class.java)
        logDelegate = createLogDelegate(externalDeps, gson, storeHelper)
        Logger.setLogDelegate(logDelegate)

        DepsLocator.instance().registerSingleton(UnifiedLogDelegate::class.java, logDelegate)
    }

    /**
     * The result is overwritten for every server, so the last server's country wins. For example,
     * servers with countries A then B give B. With no credentials or no servers it returns an
     * empty string.
     */
    private fun getTargetCountry(startHelper: SwitcherParametersReader, responseBundle: Bundle): String {
        var targetCountry = ""
        val credentials = startHelper.credentialsFromResponse(responseBundle)
        for (server: CredentialsServer in credentials?.servers ?: listOf()) {
            targetCountry = server.country
        }
        return targetCountry
    }

    /**
     * Feeds the new notification service the current VPN state as a VpnStateEvent at once, so it
     * doesn't wait for the next state change. When the task yields no state, nothing is sent.
     */
    private fun createCnlAndNotifications(context: Context, remoteDaemonService: RemoteDaemonService) {
        val notificationDelegate = DepsLocator.instance().provide(NotificationDelegate::class.java)
        val defaultNotificationDelegate = DepsLocator.instance().provide(DefaultNotificationDelegate::class.java)
        val notificationService = UnifiedSDKNotificationService(context, eventBus, configSource, notificationDelegate, defaultNotificationDelegate, remoteDaemonService, backgroundScope)

        remoteVpn.getState().continueWith { task: Task<VpnState?> ->
            val state = task.result
            if (state != null) {
                notificationService.onReceiveEvent(VpnStateEvent(state))
            }
            null
        }
    }

    /**
     * Each call builds a new RemoteFileListener whose handler factory gets a FileDownloader, the
     * RetryService, the event bus and its own new single-thread executor.
     */
    private fun createRemoteFileListener(storeHelper: KeyValueStorage, gson: Gson): RemoteFileListener {
        return RemoteFileListener(
            gson,
            DepsLocator.instance().provide(RemoteConfigAccess::class.java),
            configSource,
            DefaultRemoteFileHandlerFactory(
                storeHelper,
                FileDownloader(
                    DepsLocator.instance().provide(SdkNetworkLayer::class.java)
                ),
                DepsLocator.instance().provide(RetryService::class.java),
                eventBus,
                Executors.newSingleThreadExecutor()
            )
        )
    }

    /**
     * unregister, registered and setUseFallbackUrls all go through getInstance() rather than this,
     * so they act on the global instance's config source.
     */
    fun unregister(name: String) {
        getInstance().configSource.removeClient(name)
    }

    fun registered(name: String, clientInfo: ClientInfo, config: UnifiedSdkConfig) {
        getInstance().configSource.registerClient(name, clientInfo, config)
    }

    fun setUseFallbackUrls(enabled: Boolean) {
        getInstance().configSource.setUseFallbackUrls(enabled)
    }

    /**
     * Prefers an external logger inflated from DepsData.loggerClassSpec and falls back to
     * HydraLogDelegate when inflation returns null. Either way, the result is wrapped in
     * SafeExternalLogDelegate.
     */
    private fun createLogDelegate(externalDeps: DepsData, gson: Gson, storeHelper: KeyValueStorage): UnifiedLogDelegate {
        val safeInflate = UnifiedSdkDeps.safeInflate(externalDeps.loggerClassSpec)
        if (safeInflate != null) {
            return SafeExternalLogDelegate(safeInflate)
        }
        return SafeExternalLogDelegate(HydraLogDelegate(gson, storeHelper))
    }

    /**
     * Looks up the status on backgroundScope and posts the outcome on CALLBACK_EXECUTOR. Any
     * exception thrown by getStatus is passed through VpnException.cast and handed to failure.
     */
    fun getStatus(callback: Callback<SessionInfo>) {
        backgroundScope.launch {
            runCatching {
                sessionInfoUseCase.getStatus()
            }.onSuccess { status ->
                CALLBACK_EXECUTOR.execute { callback.success(status) }
            }.onFailure {
                CALLBACK_EXECUTOR.execute { callback.failure(VpnException.cast(it)) }
            }
        }
    }

    companion object {

        /**
         * Starts by targeting the UI thread executor. update(callbackMode) replaces that target,
         * and the change applies to every callback posted through this executor afterwards.
         */
        val CALLBACK_EXECUTOR = ProxyExecutor(Task.UI_THREAD_EXECUTOR)
        private val logger = Logger.create("UnifiedSDK")

        fun update(callbackMode: UnifiedSdkConfig.CallbackMode) {
            CALLBACK_EXECUTOR.setExecutor(UnifiedSdkDeps.executor(callbackMode))
        }

        fun update(transportConfigs: List<TransportConfig>, callback: CompletableCallback) {
            // A failure to store the transports reaches the callback as its error.
            getInstance().configSource.storeTransports(transportConfigs).continueWith(
                BoltsExtensions.callbackContinue<Void?>(callback), CALLBACK_EXECUTOR)
        }

        fun setReconnectionEnabled(enabled: Boolean) {
            getInstance().configSource.setReconnectionEnabled(enabled)
        }

        fun setAnalyticsEnabled(enabled: Boolean) {
            getInstance().configSource.setAnalyticsEnabled(enabled)
        }

        /**
         * Synchronized on the companion. It returns SdkInitProvider.global through
         * ObjectHelper.requireNonNull, so every companion method here depends on global having
         * been set.
         */
        @Synchronized
        fun getInstance(): UnifiedSdkGlobal {
            return ObjectHelper.requireNonNull(SdkInitProvider.global)
        }

        @get:JvmStatic
        val context: Context
            get() {
                // This reads the context passed to the global instance's constructor.
                return ObjectHelper.requireNonNull(getInstance().context)
            }

        fun update(notificationConfig: SdkNotificationConfig) {
            // NotificationUpdateEvent is posted once storing finishes, whether it succeeded or
            // failed, because the continuation never inspects the task.
            getInstance().configSource.storeNotification(notificationConfig).continueWith {
                getInstance().eventBus.post(NotificationUpdateEvent())
                null
            }
        }

        fun update(urls: List<String>) {
            getInstance().configSource.saveBackendUrls(urls)
        }

        fun setLoggingLevel(level: Int) {
            getInstance().logDelegate.setLogLevel(level)
        }

        /**
         * Clears storage on a Bolts background thread and reports completion or error to callback.
         * For example, reset(true, cb) keeps only the device id key, while reset(false, cb) keeps
         * the access token as well.
         */
        fun reset(logout: Boolean, callback: CompletableCallback) {
            Task.callInBackground {
                // Keys that survive the reset; the access token is kept unless logging out
                val filterKeys: MutableList<String> = ArrayList()
                filterKeys.add("pref_hydrasdk_device_id")
                if (!logout) {
                    filterKeys.add("com.anchorfree.hydrasdk.KEY_ACCESS_TOKEN")
                }
                getInstance().storeHelper.reset(filterKeys)
            }.continueWith(BoltsExtensions.callbackContinue(callback))
        }

        fun getInstance(name: String): UnifiedSdk {
            // The !! throws NullPointerException when nothing is stored under name; only the
            // three-argument overload creates an entry.
            return getInstance().sdkMap.get(name)!!
        }

        /**
         * Returns the stored SDK for name, or creates one, registers it with the config source and
         * stores it. All of this happens under the global instance's monitor, which clearInstance
         * also takes, so two racing calls can't both create an SDK for the same name.
         */
        fun getInstance(
            name: String, clientInfo: ClientInfo, config: UnifiedSdkConfig
        ): UnifiedSdk =
            synchronized(getInstance()) {
                return@synchronized getInstance().sdkMap.get(name)
                    ?: UnifiedSdkConcrete(
                        clientInfo, config, getInstance().configSource
                    ).apply {
                        getInstance().registered(name, clientInfo, config)
                        getInstance().sdkMap.put(name, this)
                    }
            }

        /**
         * Clears each stored name in turn. The synchronized block inside clearInstance re-enters
         * the same monitor, which JVM locks allow.
         */
        fun clearInstances() = synchronized(getInstance()) {
            val sdkIds = getInstance().sdkMap.keys
            for (id in sdkIds) {
                clearInstance(id)
            }
        }

        fun clearInstance(name: String) {
            synchronized(getInstance()) {
                // Removal comes before clear, so getInstance(name) no longer finds an SDK that is
                // being cleared.
                val sdk = getInstance().sdkMap.remove(name)
                sdk?.clear()
                // Unregistering happens under the lock, so a getInstance racing with it can't
                // lose its registration. It runs even when no SDK was stored under the name.
                getInstance().unregister(name)
            }
        }

        fun removeTrafficListener(listener: TrafficListener) {
            // This locks the list itself, as addTrafficListener does.
            synchronized(getInstance().trafficCallbacks) {
                getInstance().trafficCallbacks.remove(listener)
            }
        }

        fun addTrafficListener(listener: TrafficListener) {
            synchronized(getInstance().trafficCallbacks) { getInstance().trafficCallbacks.add(listener) }
            // Right after being added, the listener gets one update with the current bytesTx and
            // bytesRx on CALLBACK_EXECUTOR, and nothing when the stats come back null. Later
            // updates arrive through the composite traffic listener.
            getInstance().remoteVpn.getTrafficStats().continueWith({ task: Task<TrafficStats?> ->
                val result = task.result
                if (result != null) {
                    listener.onTrafficUpdate(result.bytesTx, result.bytesRx)
                }
                null
            }, CALLBACK_EXECUTOR)
        }

        fun getTrafficStats(callback: Callback<TrafficStats>) {
            // Both getters pass the remote task's result or error to callback on CALLBACK_EXECUTOR
            // through callbackContinue.
            getInstance().remoteVpn.getTrafficStats().continueWith(BoltsExtensions.callbackContinue<TrafficStats>(callback), CALLBACK_EXECUTOR)
        }

        fun getVpnState(callback: Callback<VpnState>) {
            getInstance().remoteVpn.getState().continueWith(BoltsExtensions.callbackContinue<VpnState>(callback), CALLBACK_EXECUTOR)
        }
    }
}
