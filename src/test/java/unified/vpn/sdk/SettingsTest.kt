/*
 * Checks the SDK's settings: the callback mode's thread, stored transports, the logging level, an
 * app logger named in the manifest, analytics tracking, reset, and the device id reported in
 * SdkInfo. RecordingLogger's LOGGED list is static, so it keeps entries across tests.
 */
package unified.vpn.sdk

import android.os.Bundle
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** The app's logger, named in its manifest meta-data; it throws after recording, as a faulty one may. */
class RecordingLogger : UnifiedLogDelegate {
    override fun setLogLevel(level: Int) = throw IllegalStateException("level")

    override fun log(priority: Int, tag: String, message: String, throwable: Throwable?) {
        LOGGED.add("$tag: $message")
        throw IllegalStateException("log")
    }

    companion object {
        val LOGGED = CopyOnWriteArrayList<String>()
    }
}

class SettingsTest : SdkTestBase() {

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun callbackModeChoosesTheCallbackThread() {
        try {
            UnifiedSdk.update(UnifiedSdkConfig.CallbackMode.BACKGROUND)
            // In BACKGROUND mode the callback runs off the main thread. The finally block restores
            // UI mode for the check below and for later tests.
            assertNotEquals(Looper.getMainLooper().thread, result<Thread> { cb -> UnifiedSdk.getVpnState(callbackThread(cb)) })
        } finally {
            UnifiedSdk.update(UnifiedSdkConfig.CallbackMode.UI)
        }
        assertEquals(Looper.getMainLooper().thread, result<Thread> { cb -> UnifiedSdk.getVpnState(callbackThread(cb)) })
    }

    private fun callbackThread(callback: Callback<Thread>) = object : Callback<VpnState> {
        override fun success(data: VpnState) = callback.success(Thread.currentThread())

        override fun failure(e: VpnException) = callback.failure(e)
    }

    @Test
    fun transportsAreStored() {
        val transports = listOf(TransportConfig("tcp", "{\"port\":443}"))
        complete { UnifiedSdk.update(transports, it) }
        assertEquals(transports, DepsLocator.instance().provide(UnifiedSdkConfigSource::class.java).transports())
    }

    @Test
    fun loggingLevelFiltersTheDefaultLog() {
        // Messages land in ShadowLog under the tag, with "shown %d" formatted to "shown 1".
        val logger = Logger.create("LevelTest")
        logger.debug("shown %d", 1)
        UnifiedSdk.setLoggingLevel(Log.WARN)
        // Once the level is WARN, debug is dropped and warning is kept.
        logger.debug("hidden")
        logger.warning("warned")
        assertEquals(listOf("shown 1", "warned"), logs("LevelTest"))
    }

    @Test
    fun appLoggerFromTheManifestNeverBreaksTheCaller() {
        // Set before init so the logger name is in the metadata when the SDK starts.
        context.applicationInfo.metaData = Bundle().apply { putString(UnifiedSdkDeps.META_LOGGER, RecordingLogger::class.java.name) }
        try {
            init(context.packageName)
            UnifiedSdk.setLoggingLevel(Log.WARN)
            Logger.create("AppLog").info("to the app")
            // The app logger gets the info message even though the level is WARN, and nothing
            // reaches the default log for the tag. The logger's exceptions do not reach this call.
            assertTrue(RecordingLogger.LOGGED.contains("AppLog: to the app"))
            assertEquals(emptyList<String>(), logs("AppLog"))
        } finally {
            context.applicationInfo.metaData = null
        }
    }

    @Test
    fun analyticsTracksStatesOnlyWhileEnabled() {
        UnifiedSdk.setAnalyticsEnabled(false)
        login()
        connect()
        Thread.sleep(300)
        // With analytics off, connecting leaves no UcrTracker log entries.
        assertEquals(emptyList<String>(), logs("UcrTracker"))
        UnifiedSdk.setAnalyticsEnabled(true)
        connect()
        waitFor { logs("UcrTracker").contains("default: vpn_state {state=CONNECTED}") }
    }

    @Test
    fun resetKeepsTheDeviceIdAndTheTokenUnlessLoggingOut() {
        login()
        val deviceId = result<SdkInfo> { sdk().getInfo(it) }.deviceId
        // reset(false) keeps the access token and reset(true) removes it. The device id is the
        // same after both, as its key survives reset.
        complete { UnifiedSdk.reset(false, it) }
        assertTrue(sdk().backend.isLoggedIn())
        complete { UnifiedSdk.reset(true, it) }
        assertFalse(sdk().backend.isLoggedIn())
        assertEquals(deviceId, result<SdkInfo> { sdk().getInfo(it) }.deviceId)
    }

    @Test
    fun infoReportsTheDeviceIdUnlessCleared() {
        login()
        val info = result<SdkInfo> { sdk().getInfo(it) }
        assertEquals(SdkInfo(info.deviceId, "carrier", sdk().backend.accessToken), info)
        // 36 is the length of a UUID's text form, 32 hex digits and 4 hyphens, which
        // DeviceIDProvider stores.
        assertEquals(36, info.deviceId.length)
        // isClearDeviceId makes getInfo report an empty device id.
        val cleared = UnifiedSdk.getInstance("cleared", ClientInfo("carrier", isClearDeviceId = true), UnifiedSdkConfig.newBuilder().build())
        assertEquals("", result<SdkInfo> { cleared.getInfo(it) }.deviceId)
    }
}
