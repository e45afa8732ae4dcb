/*
 * Drops the VPN connection at the server and checks the SDK's state afterwards, with reconnection
 * on and off.
 */
package unified.vpn.sdk

import org.junit.Assert.assertEquals
import org.junit.Test

class ReconnectTest : SdkTestBase() {

    private fun state() = result<VpnState> { UnifiedSdk.getVpnState(it) }

    private fun reason() = result<SessionInfo> { UnifiedSdk.getStatus(it) }.reason

    @Test
    fun droppedSessionRestartsUntilTheSdkIsCleared() {
        UnifiedSdk.setReconnectionEnabled(true)
        login()
        connect()
        server.dropVpnConnections()
        // With reconnection on, the session comes back CONNECTED with reason "a_network". After
        // clearInstances, it no longer does.
        waitFor { reason() == "a_network" && state() == VpnState.CONNECTED }
        UnifiedSdk.clearInstances()
        server.dropVpnConnections()
        waitFor { state() == VpnState.IDLE }
        Thread.sleep(300)
        waitFor { true }
        assertEquals(VpnState.IDLE, state())
    }

    @Test
    fun droppedSessionStaysIdleWithoutReconnection() {
        login()
        connect()
        server.dropVpnConnections()
        waitFor { state() == VpnState.IDLE }
        // The pause and the extra idle give any late restart time to show before the final checks.
        Thread.sleep(300)
        waitFor { true }
        assertEquals(VpnState.IDLE, state())
        assertEquals("", reason())
    }
}
