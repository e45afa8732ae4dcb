/*
 * Drives a carrier's backend calls against the local PartnerBackendServer that SdkTestBase starts
 * fresh for each test. The tests cover login identity and the remote config it brings, locations
 * and traffic, purchases, logout events, the debug token, and how URL failure counts and fallback
 * URLs decide which backend is reached.
 */
package unified.vpn.sdk

import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BackendTest : SdkTestBase() {

    @Test
    fun loginGivesTheSameUserForTheSameTokenAndLoadsRemoteConfig() {
        val user = login(AuthMethod("firebase", "token-1"))
        assertEquals(user, login(AuthMethod("firebase", "token-1")))
        assertNotEquals(user, login(AuthMethod("firebase", "token-2")))
        val anonymous = login()
        assertEquals(anonymous, login())
        assertEquals(anonymous, result<User> { sdk().backend.currentUser(it) })
        assertTrue(sdk().backend.isLoggedIn())
        assertTrue(result<Boolean> { sdk().backend.isLoggedIn(it) })
        assertEquals(sdk().backend.accessToken, result<String> { sdk().backend.getAccessToken(it) })
        val remoteConfigs = DepsLocator.instance().provide(RemoteConfigAccess::class.java)
        // The remote config arrives after login has finished, so the test polls until it is stored
        // for the carrier.
        waitFor { remoteConfigs.get(clientInfo.carrierId) != null }
        assertEquals("""{"feature":"on"}""", remoteConfigs.get(clientInfo.carrierId))
    }

    @Test
    fun locationsAndRemainingTraffic() {
        login()
        assertEquals(listOf("US", "DE"), result<AvailableLocations> { sdk().backend.locations(ConnectionType.TCP, it) }.countries)
        assertEquals(RemainingTraffic(0, 1_000_000), result<RemainingTraffic> { sdk().backend.remainingTraffic(it) })
    }

    @Test
    fun purchaseIsRefusedUntilPaid() {
        login()
        // purchase takes a CompletableCallback, which the top-level CompletableCallback function
        // adapts from failure's Callback.
        assertEquals("Purchase is not paid", failure { sdk().backend.purchase("{\"order\":1}", CompletableCallback(it)) }.message)
        server.markPaid("{\"order\":1}")
        complete { sdk().backend.purchase("{\"order\":1}", it) }
        complete { sdk().backend.deletePurchase(1, it) }
        assertEquals("No such purchase", failure { sdk().backend.deletePurchase(1, CompletableCallback(it)) }.message)
    }

    @Test
    fun logoutEndsTheSession() {
        val changes = CopyOnWriteArrayList<Boolean>()
        // Registered before login so both changes are seen. They arrive on the main looper, hence
        // the wait for two.
        sdk().backend.listenIsLoggedIn(object : Callback<Boolean> {
            override fun success(data: Boolean) {
                changes.add(data)
            }

            override fun failure(e: VpnException) {}
        })
        login()
        complete { sdk().backend.logout(it) }
        waitFor { changes.size == 2 }
        assertEquals(listOf(true, false), changes)
        assertFalse(result<Boolean> { sdk().backend.isLoggedIn(it) })
        assertEquals("", sdk().backend.accessToken)
        assertEquals("Not logged in", failure { sdk().backend.currentUser(it as Callback<User>) }.message)
    }

    @Test
    fun debugTokenIsTheCarriersToken() {
        // There is no login here: a token written for the carrier is enough for the backend to
        // count as logged in.
        UnifiedSdkDebug().updateAccessToken(clientInfo.carrierId, "debug-token")
        assertEquals("debug-token", sdk().backend.accessToken)
        assertTrue(sdk().backend.isLoggedIn())
    }

    @Test
    fun fallbackUrlsAndRotatorStats() {
        login()
        // The socket binds a free port and closes on leaving use, so the URL points where nothing
        // listens.
        val dead = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }
        UnifiedSdk.update(listOf(dead, server.url))
        val locations = { result<AvailableLocations> { sdk().backend.locations(ConnectionType.TCP, it) } }
        // With fallback off and the dead URL first, the call fails, and the failure is counted
        // against that URL.
        assertTrue(runCatching(locations).exceptionOrNull() is VpnException)
        // The failure moved the dead URL behind the live one.
        assertEquals(2, locations().countries.size)
        UnifiedSdkDebug().clearUrlRotatorStats()
        // With the counts cleared, the dead URL leads again and the call fails again.
        assertTrue(runCatching(locations).exceptionOrNull() is VpnException)
        UnifiedSdkDebug().clearUrlRotatorStats()
        // The counts are cleared again so the dead URL leads, yet with fallback on the call still
        // reaches the live server.
        UnifiedSdk.setUseFallbackUrls(true)
        assertEquals(2, locations().countries.size)
    }
}

/** Turns a completable call's outcome into a Callback's. */
@Suppress("FunctionName", "UNCHECKED_CAST")
fun CompletableCallback(callback: Callback<*>) = object : CompletableCallback {
    override fun complete() = (callback as Callback<Any?>).success(null)

    override fun error(e: VpnException) = callback.failure(e)
}
