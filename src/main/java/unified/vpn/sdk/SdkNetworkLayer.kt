/*
 * Networking for backend calls. The OkHttp client uses a socket factory that wraps the system
 * default and offers each new socket to VpnRouter.bypassSocket. ProtectedDns caches system
 * lookups, and ProcessUtils tells the main process from the :vpn one by process name.
 */
package unified.vpn.sdk

import android.content.Context
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import javax.net.SocketFactory
import okhttp3.Dns
import okhttp3.OkHttpClient

/** Builds the OkHttp client for backend calls; each socket it opens is handed to the router. */
class SdkNetworkLayer(context: Context, configurator: HttpClientConfigurer, val vpnRouter: VpnRouter) {

    val client: OkHttpClient = OkHttpClient.Builder().socketFactory(object : SocketFactory() {
        // Captured once, and every overload delegates to it before routing the result.
        private val system = getDefault()

        override fun createSocket() = route(system.createSocket())

        override fun createSocket(host: String, port: Int) = route(system.createSocket(host, port))

        override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int) =
            route(system.createSocket(host, port, localHost, localPort))

        override fun createSocket(host: InetAddress, port: Int) = route(system.createSocket(host, port))

        override fun createSocket(host: InetAddress, port: Int, localHost: InetAddress, localPort: Int) =
            route(system.createSocket(host, port, localHost, localPort))
    }).also { configurator.configure(it) }.build()

    private fun route(socket: Socket): Socket {
        // The router's answer is not used and the socket is returned either way; a null descriptor
        // skips the router.
        ParcelFileDescriptor.fromSocket(socket)?.let { vpnRouter.bypassSocket(it) }
        return socket
    }
}

/** The system resolver, with an in-memory cache that clear() empties. */
open class ProtectedDns : Dns {
    private val cache = ConcurrentHashMap<String, List<InetAddress>>()

    /**
     * getOrPut stores only a finished lookup, so a host that fails throws and is looked up again
     * next time; two threads may resolve the same new host at once.
     */
    override fun lookup(hostname: String): List<InetAddress> = cache.getOrPut(hostname) { Dns.SYSTEM.lookup(hostname) }

    fun clear() = cache.clear()
}

object ProcessUtils {
    /**
     * Application.getProcessName needs API 28; only an exact match counts, so any other process
     * gives false for both checks.
     */
    fun isVpnProcess(context: Context) = android.app.Application.getProcessName() == context.packageName + ":vpn"

    fun isMainProcess(context: Context) = android.app.Application.getProcessName() == context.packageName
}
