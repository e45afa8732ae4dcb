/*
 * Listener, callback and provider interfaces for the VPN service, plus fan-out wrappers. Each
 * Composite class logs the call and then runs every wrapped listener, in list order, inside one
 * task on its executor, so the caller does not wait for them. ControllableVpnRouter and the EMPTY
 * objects give no-op defaults: a disabled or empty router never bypasses a socket.
 */
package unified.vpn.sdk

import android.os.ParcelFileDescriptor
import android.os.Parcelable
import java.util.concurrent.Executor
import okhttp3.OkHttpClient

interface VpnStateListener {
    fun vpnStateChanged(state: VpnState)

    fun vpnError(e: VpnException)
}

interface TrafficListener {
    fun onTrafficUpdate(bytesTx: Long, bytesRx: Long)
}

interface VpnCallback<T> {
    fun onVpnCall(parcelable: T)
}

interface Vpn {
    fun start(sessionConfig: SessionConfig, callback: CompletableCallback)
}

interface Cnl {
    fun loadList(callback: Callback<List<CnlConfig>>)

    fun updateList(configs: List<CnlConfig>, completableCallback: CompletableCallback)

    fun clear(completableCallback: CompletableCallback)
}

interface AccessTokenProvider {
    fun provide(): String
}

interface ConnectionStatusProvider {
    /**
     * Both are suspend functions, so callers need a coroutine.
     */
    suspend fun getConnectionStatus(): ConnectionStatus

    suspend fun getConnectionInfo(): SdkConnectionInfo?
}

interface VpnRouter {
    fun bypassSocket(fileDescriptor: Int): Boolean

    fun bypassSocket(fileDescriptor: ParcelFileDescriptor): Boolean

    companion object {
        /**
         * Reports every socket as not bypassed.
         */
        val EMPTY: VpnRouter = object : VpnRouter {
            override fun bypassSocket(fileDescriptor: Int) = false

            override fun bypassSocket(fileDescriptor: ParcelFileDescriptor) = false
        }
    }
}

/** Asks its router only while enabled. */
class ControllableVpnRouter(private val enabled: Boolean, private val router: VpnRouter) : VpnRouter {
    /**
     * When disabled, && short-circuits, so the wrapped router is never called and false is
     * returned.
     */
    override fun bypassSocket(fileDescriptor: Int) = enabled && router.bypassSocket(fileDescriptor)

    override fun bypassSocket(fileDescriptor: ParcelFileDescriptor) = enabled && router.bypassSocket(fileDescriptor)
}

fun interface HttpClientConfigurer {
    fun configure(builder: OkHttpClient.Builder)

    companion object {
        // Leaves the builder unchanged.
        val EMPTY = HttpClientConfigurer { }
    }
}

/** Fans state changes out to the listeners on the executor, and posts each as a VpnStateEvent. */
class CompositeVpnListener(
    private val listeners: List<VpnStateListener>,
    private val eventBus: EventBus,
    private val logger: Logger,
    private val executor: Executor
) : VpnStateListener {
    override fun vpnStateChanged(state: VpnState) {
        logger.debug("vpnStateChanged %s", state)
        // The bus post happens on the calling thread before the listeners are queued, so bus
        // subscribers see each state before the executor's listeners do.
        eventBus.post(VpnStateEvent(state))
        executor.execute { listeners.forEach { it.vpnStateChanged(state) } }
    }

    override fun vpnError(e: VpnException) {
        logger.error(e, "vpnError")
        // Errors are logged and fanned out but never posted on the bus.
        executor.execute { listeners.forEach { it.vpnError(e) } }
    }
}

class CompositeVpnCallListener(
    private val listeners: List<VpnCallback<Parcelable>>,
    private val logger: Logger,
    private val executor: Executor
) : VpnCallback<Parcelable> {
    override fun onVpnCall(parcelable: Parcelable) {
        logger.debug("onVpnCall")
        // The same parcelable instance reaches every listener.
        executor.execute { listeners.forEach { it.onVpnCall(parcelable) } }
    }
}

class CompositeTrafficListener(
    private val listeners: List<TrafficListener>,
    eventBus: EventBus,
    private val logger: Logger,
    private val executor: Executor
) : TrafficListener {
    override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
        logger.verbose("onTrafficUpdate %d %d", bytesTx, bytesRx)
        // Both counters are captured by value, so each queued task delivers the numbers of its own
        // update.
        executor.execute { listeners.forEach { it.onTrafficUpdate(bytesTx, bytesRx) } }
    }
}
