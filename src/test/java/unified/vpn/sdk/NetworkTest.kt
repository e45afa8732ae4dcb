/*
 * Checks when CachedDns falls back to stored addresses, which options make
 * SdkNetworkLayerFactory's layers skip the VPN router, and that CarrierBackendFactory makes a
 * backend only for a ClientInfo under "client".
 */
package unified.vpn.sdk

import java.net.InetAddress
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkTest : SdkTestBase() {

    @Test
    fun cachedDnsFallsBackToStoredAddresses() {
        val storage = InetAddressesStorage(DepsLocator.instance().provide(KeyValueStorage::class.java), "dns")
        val fresh = CachedDns(ProtectedDns(), storage).lookup("localhost")
        assertTrue(fresh.all { it.isLoopbackAddress })
        assertEquals(fresh, storage.get())
        val failing = CachedDns(object : ProtectedDns() {
            override fun lookup(hostname: String): List<InetAddress> = throw UnknownHostException(hostname)
        }, storage)
        // A failing lookup returns the addresses stored by the last good one.
        assertEquals(fresh, failing.lookup("localhost"))
        val empty = CachedDns(object : ProtectedDns() {
            override fun lookup(hostname: String): List<InetAddress> = emptyList()
        }, storage)
        // An empty answer also falls back to the stored addresses.
        assertEquals(fresh, empty.lookup("localhost"))
        // clear() leaves the stored addresses in place, while clearCache() removes them. After
        // that, an empty lookup has nothing to fall back to.
        empty.clear()
        assertEquals(fresh, storage.get())
        empty.clearCache()
        assertEquals(emptyList<InetAddress>(), empty.lookup("localhost"))
    }

    @Test
    fun protectedLayerNeverAsksTheVpnRouter() {
        val factory = SdkNetworkLayerFactory(context)
        // Only a Boolean true under "protected" makes bypassSocket return false; the string "yes"
        // and no options do not.
        assertFalse(factory.create(mapOf("protected" to true)).vpnRouter.bypassSocket(3))
        assertTrue(factory.create(mapOf("protected" to "yes")).vpnRouter.bypassSocket(3))
        assertTrue(factory.create(null).vpnRouter.bypassSocket(3))
    }

    @Test
    fun carrierBackendNeedsAClient() {
        assertNull(CarrierBackendFactory().create(null))
        assertNull(CarrierBackendFactory().create(mapOf("other" to clientInfo)))
        assertNotNull(CarrierBackendFactory().create(mapOf("client" to clientInfo)))
    }
}
