// Stand-ins for the subsystems that UnifiedSdkGlobal builds at start and whose whole work would
// outgrow their one caller: credential switching, remote files, probing, latency and IP info.
// They keep the constructors that the SDK calls and hold their arguments. InternalReporting and
// ConnectionProbeService run the SDK's handlers: on a CONNECTED VpnStateEvent they read the session
// info or the connection status and info in their scope and write them to the Logger.
package unified.vpn.sdk

import android.content.Context
import com.google.gson.Gson
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SwitchableSourceFactory

class CredsSourcePicker

class SwitchableCredentialsSource(
    val gson: Gson,
    val storage: KeyValueStorage,
    val configSource: UnifiedSdkConfigSource,
    val startHelper: SwitcherParametersReader,
    val sourceFactory: SwitchableSourceFactory,
    val picker: CredsSourcePicker,
    val remoteFileListener: RemoteFileListener
)

class RetryService

class FileDownloader(val networkLayer: SdkNetworkLayer?)

class DefaultRemoteFileHandlerFactory(
    val storage: KeyValueStorage,
    val downloader: FileDownloader,
    val retryService: RetryService,
    val eventBus: EventBus,
    val executor: Executor
)

class RemoteFileListener(
    val gson: Gson,
    val remoteConfigAccess: RemoteConfigAccess,
    val configSource: UnifiedSdkConfigSource,
    val handlerFactory: DefaultRemoteFileHandlerFactory
)

class LatencyCalculator

class InternalTestFrequency(val storage: KeyValueStorage)

class TelemetryDelegateFactory(val context: Context)

class NetworkTypeSource(val context: Context)

class IpInfoFetcher(val networkLayer: SdkNetworkLayer)

class ProbeResultsUploader(val ipInfoFetcher: IpInfoFetcher)

class ProbeConfig(val maxProbes: Int, val intervalSeconds: Long)

class SdkConnectionProbe(val sdkNetworkLayer: SdkNetworkLayer)

class NetworkFullProbe(val context: Context, val vpnRouter: VpnRouter, val networkTypeSource: NetworkTypeSource)

class DefaultNetworkProbeFactory {
    fun createNetworkFullProbe(context: Context, vpnRouter: VpnRouter, networkTypeSource: NetworkTypeSource) =
        NetworkFullProbe(context, vpnRouter, networkTypeSource)
}

class SdkConnectionTest(
    val connectionProbe: SdkConnectionProbe,
    val networkProbe: NetworkFullProbe,
    val connectionStatusProvider: ConnectionStatusProvider
)

class ConnectionProbeFactory(
    val probeConfig: ProbeConfig,
    val remoteVpn: RemoteVpn,
    val configSource: UnifiedSdkConfigSource,
    val connectionTest: SdkConnectionTest,
    val connectionStatusProvider: ConnectionStatusProvider,
    val resultsUploader: ProbeResultsUploader,
    val scope: CoroutineScope
)

class InternalReporting(
    val configSource: UnifiedSdkConfigSource,
    val delegateFactory: TelemetryDelegateFactory,
    val latencyCalculator: LatencyCalculator,
    val tracker: UcrTracker,
    val testFrequency: InternalTestFrequency,
    val gson: Gson,
    eventBus: EventBus,
    private val sessionProvider: SessionProvider,
    private val scope: CoroutineScope
) : BusListener {

    interface SessionProvider {
        suspend fun provide(): SessionInfo
    }

    init {
        eventBus.register(this)
    }

    override fun onReceiveEvent(event: Any) {
        if (event is VpnStateEvent && event.state == VpnState.CONNECTED) {
            scope.launch { LOGGER.info("Session: %s", sessionProvider.provide()) }
        }
    }

    companion object {
        private val LOGGER = Logger.create("InternalReporting")
    }
}

class ConnectionProbeService(
    val probeFactory: ConnectionProbeFactory,
    eventBus: EventBus,
    private val connectionStatusProvider: ConnectionStatusProvider,
    val ipInfoFetcher: IpInfoFetcher,
    private val scope: CoroutineScope
) : BusListener {

    init {
        eventBus.register(this)
    }

    override fun onReceiveEvent(event: Any) {
        if (event is VpnStateEvent && event.state == VpnState.CONNECTED) {
            scope.launch {
                LOGGER.info("Connection status: %s", connectionStatusProvider.getConnectionStatus().successIpName?.ip)
                LOGGER.info("Connection info: %s", connectionStatusProvider.getConnectionInfo())
            }
        }
    }

    companion object {
        private val LOGGER = Logger.create("ConnectionProbeService")
    }
}
