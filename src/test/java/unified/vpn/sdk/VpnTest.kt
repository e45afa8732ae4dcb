/*
 * Runs the SDK end to end against the test backend and VPN server. It logs in and connects, then
 * checks the order of VPN states, the session status, traffic counts on both sides, start errors
 * and the reuse of stored credentials. The VPN reports from its own threads, so listeners collect
 * into thread-safe lists and each check first polls with waitFor.
 */
package unified.vpn.sdk

import android.os.Parcelable
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VpnTest : SdkTestBase() {

    private val states = CopyOnWriteArrayList<VpnState>()
    private val stateListener = object : VpnStateListener {
        override fun vpnStateChanged(state: VpnState) {
            states.add(state)
        }

        override fun vpnError(e: VpnException) {}
    }

    private fun status() = result<SessionInfo> { UnifiedSdk.getStatus(it) }

    @Test
    fun startConnectsAndReportsTheServer() {
        val calls = CopyOnWriteArrayList<Parcelable>()
        UnifiedSdk.addVpnCallListener(object : VpnCallback<Parcelable> {
            override fun onVpnCall(parcelable: Parcelable) {
                calls.add(parcelable)
            }
        })
        UnifiedSdk.addVpnStateListener(stateListener)
        // Registering is expected to deliver the current state, IDLE, at once. Waiting for it
        // before login keeps IDLE first in the list that is checked below.
        waitFor { states.isNotEmpty() }
        login()
        connect("DE")
        // RemoteVpn.start reports CONNECTING and then CONNECTED, and fires one vpn call with the
        // server address. Three states and one call therefore mark a finished start.
        waitFor { states.size == 3 && calls.size == 1 }
        assertEquals(listOf(VpnState.IDLE, VpnState.CONNECTING, VpnState.CONNECTED), states)
        assertEquals(VpnState.CONNECTED, result<VpnState> { UnifiedSdk.getVpnState(it) })
        val status = status()
        assertEquals(VpnState.CONNECTED, status.state)
        assertEquals(ConnectedServerInfo("127.0.0.1", "DE"), status.connectedServerInfo)
        assertEquals("DE", status.sessionConfig!!.location)
        assertEquals(clientInfo, status.clientInfo)
        assertEquals(clientInfo.carrierId, status.carrier)
        assertEquals("config-DE", status.transportConfig)
        assertEquals("DE", status.credentials!!.userCountry)
        UnifiedSdk.removeVpnStateListener(stateListener)
        assertTrue(UnifiedSdkGlobal.getInstance().vpnStateListeners.isEmpty())
    }

    @Test
    fun trafficIsCountedOnBothSides() {
        val updates = CopyOnWriteArrayList<Long>()
        val user = login()
        connect()
        UnifiedSdk.addTrafficListener(object : TrafficListener {
            override fun onTrafficUpdate(bytesTx: Long, bytesRx: Long) {
                updates.add(bytesTx + bytesRx)
            }
        })
        val stats = result<TrafficStats> { UnifiedSdk.getTrafficStats(it) }
        val bytes = stats.bytesTx + stats.bytesRx
        // The server counts bytes on its own thread. Waiting until its count for this user equals
        // the client's total makes the remaining-traffic check below see the same bytes.
        waitFor { updates.isNotEmpty() && server.bytesOf(user.id) == bytes }
        assertEquals(bytes, updates.last())
        // The bytes sent are the user name line and the bytes received are "OK" plus a newline.
        // For an id of user1 that is 5+1=6 sent and 3 received, 9 in all, so 999_991 remains.
        assertEquals(user.id.length + 1L, stats.bytesTx)
        assertEquals(1_000_000 - bytes, result<RemainingTraffic> { sdk().backend.remainingTraffic(it) }.trafficRemaining)
    }

    @Test
    fun failedStartsLeaveTheVpnIdle() {
        assertEquals("Not logged in", failure { sdk().vpn.start(SessionConfig(), CompletableCallback(it)) }.message)
        login()
        // The backend rejects a country that is not in its list before any connection is made, so
        // the state never leaves IDLE.
        assertEquals("Unknown country XX", failure { sdk().vpn.start(SessionConfig("XX"), CompletableCallback(it)) }.message)
        assertEquals(VpnState.IDLE, result<VpnState> { UnifiedSdk.getVpnState(it) })
    }

    @Test
    fun storedCredentialsServeUntilTheyExpire() {
        val debug = UnifiedSdkDebug()
        login()
        connect()
        // The backend makes a new random password for every credentials request. An unchanged
        // password on the next connect shows that the stored credentials were reused.
        val password = status().credentials!!.password
        connect()
        assertEquals(password, status().credentials!!.password)
        debug.expireCredentials(clientInfo.carrierId)
        connect()
        val renewed = status().credentials!!.password
        assertNotEquals(password, renewed)
        debug.expireCredentials(clientInfo.carrierId)
        debug.notExpireCredentials(clientInfo.carrierId)
        // The next connect is expected to use this user name and password. The password shows up
        // in the status, and the VPN server counts bytes under the name alice.
        debug.expireCredentialsUserNamePassword(clientInfo.carrierId, "alice", "secret")
        connect()
        assertEquals("secret", status().credentials!!.password)
        waitFor { server.bytesOf("alice") > 0 }
    }
}
