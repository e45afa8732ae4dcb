/*
 * Gives each test a new PartnerBackendServer and an initialised SDK, and turns the SDK's
 * asynchronous callbacks into plain return values. result waits for a Callback, complete for a
 * CompletableCallback and failure for an expected VpnException, all through waitFor.
 */
package unified.vpn.sdk

import android.app.Application
import android.os.Looper
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication

/** Starts the SDK against a fresh partner backend stand-in, as an app does. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    protected val context: Application = RuntimeEnvironment.getApplication()
    protected val clientInfo = ClientInfo("carrier")
    protected lateinit var server: PartnerBackendServer

    @Before
    fun startSdk() {
        // The server offers US and DE, that remote config and a traffic limit of 1_000_000, values
        // the tests compare against.
        server = PartnerBackendServer(listOf("US", "DE"), """{"feature":"on"}""", 1_000_000)
        init(context.packageName)
    }

    @After
    fun stopSdk() {
        UnifiedSdk.clearInstances()
        server.close()
    }

    /** Starts the SDK as the process of that name would. */
    protected fun init(processName: String) {
        // Set before UnifiedSdk.init so init sees this process name.
        ShadowApplication.setProcessName(processName)
        UnifiedSdk.init(context)
        UnifiedSdk.update(listOf(server.url))
    }

    protected fun sdk() = UnifiedSdk.getInstance(clientInfo)

    protected fun login(auth: AuthMethod = AuthMethod.anonymous()): User = result { sdk().backend.login(auth, it) }

    protected fun connect(location: String = UnifiedSdk.COUNTRY_OPTIMAL) = complete { sdk().vpn.start(SessionConfig(location), it) }

    /** Makes the call and waits for its callback: the result, or the VpnException thrown. */
    protected fun <T> result(call: (Callback<T>) -> Unit): T {
        // An AtomicReference, because the callback may run on a different thread from the waiting
        // one.
        val result = AtomicReference<Result<T>>()
        call(object : Callback<T> {
            override fun success(data: T) = result.set(Result.success(data))

            override fun failure(e: VpnException) = result.set(Result.failure(e))
        })
        waitFor { result.get() != null }
        // getOrThrow rethrows the VpnException that a failure recorded.
        return result.get().getOrThrow()
    }

    protected fun complete(call: (CompletableCallback) -> Unit) = result<Unit> { callback ->
        call(object : CompletableCallback {
            override fun complete() = callback.success(Unit)

            override fun error(e: VpnException) = callback.failure(e)
        })
    }

    protected fun failure(call: (Callback<*>) -> Unit): VpnException {
        val error = runCatching { result<Any?> { call(it) } }.exceptionOrNull()
        // A call that succeeds, or fails with anything other than a VpnException, fails the test.
        return error as? VpnException ?: throw AssertionError("expected a VpnException, got $error", error)
    }

    /** Idles the main looper, where callbacks run, until the condition holds. */
    protected fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets background threads make progress between idles. After 10
            // seconds, the check throws.
            Thread.sleep(10)
        }
    }
}
