/*
 * Checks that UnifiedSdk keeps one instance per name, returns it again while it lasts, and builds
 * a new one after clearInstance or clearInstances. A lookup without config for a name that has no
 * instance is expected to throw NullPointerException.
 */
package unified.vpn.sdk

import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class StartTest : SdkTestBase() {

    @Test
    fun instancesByName() {
        val config = UnifiedSdkConfig.newBuilder().build()
        val first = UnifiedSdk.getInstance("first", ClientInfo("a"), config)
        assertSame(first, UnifiedSdk.getInstance("first", ClientInfo("b"), config))
        assertSame(first, UnifiedSdk.getInstance("first"))
        assertSame(sdk(), UnifiedSdk.getInstance())
        assertThrows(NullPointerException::class.java) { UnifiedSdk.getInstance("unknown") }
        UnifiedSdk.clearInstance("first")
        assertThrows(NullPointerException::class.java) { UnifiedSdk.getInstance("first") }
        assertNotSame(first, UnifiedSdk.getInstance("first", ClientInfo("a"), config))
    }

    @Test
    fun startsInTheVpnProcess() {
        // The process name ends in ":vpn". The default instance is still expected to exist after
        // init there.
        init(context.packageName + ":vpn")
        assertSame(sdk(), UnifiedSdk.getInstance())
        UnifiedSdk.clearInstances()
        assertThrows(NullPointerException::class.java) { UnifiedSdk.getInstance() }
    }
}
