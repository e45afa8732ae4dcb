/*
 * Runs, in order, the calls an app makes against SdkTestBase's server, printing each result. The
 * calls are an anonymous login, locations, starting the VPN to "US", the VPN's state and status, a
 * CNL list update with read-back, and remaining traffic. It asserts nothing, so it fails only when
 * a call fails or times out.
 */
package unified.vpn.sdk

import org.junit.Test

/**
 * The app's part, run under Robolectric against the partner backend stand-in. SdkTestBase has
 * started it as an app does: UnifiedSdk.init(context), then UnifiedSdk.update(listOf(server.url)).
 * Run it with: mvn -B test -Dtest=Example
 */
class Example : SdkTestBase() {

    @Test
    fun run() {
        val sdk = UnifiedSdk.getInstance(ClientInfo("carrier"))
        println("login: " + result<User> { sdk.backend.login(AuthMethod.anonymous(), it) })
        println("locations: " + result<AvailableLocations> { sdk.backend.locations(ConnectionType.TCP, it) })
        complete { sdk.vpn.start(SessionConfig("US"), it) }
        println("vpn.start: done")
        println("state: " + result<VpnState> { UnifiedSdk.getVpnState(it) })
        val status = result<SessionInfo> { UnifiedSdk.getStatus(it) }
        println("status: ${status.state}, server ${status.connectedServerInfo}")
        complete { sdk.cnl.updateList(listOf(CnlConfig("work", listOf("example.com"))), it) }
        println("cnl: " + result<List<CnlConfig>> { sdk.cnl.loadList(it) })
        println("remaining traffic: " + result<RemainingTraffic> { sdk.backend.remainingTraffic(it) })
    }
}
