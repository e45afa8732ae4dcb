// Stand-in for the VPN service in the app's :vpn process and its native transport (a device).
// It "tunnels" over one TCP connection to the first server in the credentials: it sends the user
// name line, reads the answer, counts the bytes both ways and keeps the state, the last credentials
// and the connection status. When the server closes the connection it reports an error and goes IDLE.
package unified.vpn.sdk

import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import com.google.gson.Gson
import java.io.IOException
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

class RemoteVpn {
    private val stateListeners = CopyOnWriteArrayList<VpnStateListener>()
    private val vpnCallbacks = CopyOnWriteArrayList<VpnCallback<Parcelable>>()
    private val trafficListeners = CopyOnWriteArrayList<TrafficListener>()
    private var socket: Socket? = null

    @Volatile
    var state = VpnState.IDLE
        private set

    @Volatile
    var trafficStats = TrafficStats(0, 0)
        private set

    @Volatile
    var connectionStatus: ConnectionStatus? = null
        private set

    @Volatile
    var lastCredentials: Credentials? = null
        private set

    /** Answers every bypass request: the socket is taken out of the tunnel. */
    val vpnRouter: VpnRouter = object : VpnRouter {
        override fun bypassSocket(fileDescriptor: Int) = true

        override fun bypassSocket(fileDescriptor: ParcelFileDescriptor) = true
    }

    fun addVpnListener(listener: VpnStateListener) = stateListeners.add(listener)

    fun removeVpnListener(listener: VpnStateListener) = stateListeners.remove(listener)

    fun addVpnCallback(callback: VpnCallback<Parcelable>) = vpnCallbacks.add(callback)

    fun addTrafficListener(listener: TrafficListener) = trafficListeners.add(listener)

    /** Operation 1 gives the last config under "extra:last:config". */
    fun transportBundleOperation(operation: Int, params: Bundle?): Bundle? {
        val config = lastCredentials?.config ?: return null
        return if (operation == 1) Bundle().apply { putString("extra:last:config", config) } else null
    }

    @Synchronized
    fun start(credentials: Credentials) {
        socket?.close()
        socket = null
        val partnerCredentials = SwitcherParametersReader(Gson()).credentialsFromResponse(credentials.customParams)
        val server = partnerCredentials?.servers?.firstOrNull() ?: throw VpnException("No server in credentials")
        changeState(VpnState.CONNECTING)
        val connected = try {
            Socket(server.ip, server.port)
        } catch (e: IOException) {
            changeState(VpnState.IDLE)
            throw VpnException.cast(e)
        }
        socket = connected
        lastCredentials = credentials
        trafficStats = TrafficStats(0, 0)
        val reader = connected.getInputStream().bufferedReader()
        count(send(connected, partnerCredentials.username + "\n"), (reader.readLine() ?: "").length + 1L)
        connectionStatus = ConnectionStatus(IpName(server.ip, server.name))
        changeState(VpnState.CONNECTED)
        vpnCallbacks.forEach { it.onVpnCall(Bundle().apply { putString("server", server.ip) }) }
        Thread {
            try {
                while (true) count(0, (reader.readLine() ?: break).length + 1L)
            } catch (ignored: IOException) {
            }
            dropped(connected)
        }.start()
    }

    private fun send(socket: Socket, line: String): Long {
        socket.getOutputStream().write(line.toByteArray())
        socket.getOutputStream().flush()
        return line.length.toLong()
    }

    private fun count(tx: Long, rx: Long) {
        val stats = TrafficStats(trafficStats.bytesTx + tx, trafficStats.bytesRx + rx)
        trafficStats = stats
        trafficListeners.forEach { it.onTrafficUpdate(stats.bytesTx, stats.bytesRx) }
    }

    @Synchronized
    private fun dropped(closed: Socket) {
        if (socket !== closed) return
        socket = null
        connectionStatus = null
        state = VpnState.IDLE
        val error = VpnException("Connection lost")
        stateListeners.forEach { it.vpnError(error) }
        changeState(VpnState.IDLE)
    }

    private fun changeState(newState: VpnState) {
        state = newState
        stateListeners.forEach { it.vpnStateChanged(newState) }
    }
}
