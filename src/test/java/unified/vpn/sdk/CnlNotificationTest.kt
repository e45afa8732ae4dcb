/*
 * Checks four things. CNL lists are stored per carrier and announced on the EventBus, and storage
 * write failures come back through the callbacks. The VPN process's notification follows the
 * config and the VPN state, and an app-registered NotificationDelegate replaces the default.
 * Notifications are read through Robolectric's shadow NotificationManager.
 */
package unified.vpn.sdk

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import com.google.gson.Gson
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CnlNotificationTest : SdkTestBase() {

    private fun shown(): Notification? =
        shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(RemoteDaemonService.NOTIFICATION_ID)

    private fun Notification.text(name: String) = extras.getCharSequence(name)?.toString()

    @Test
    fun cnlListsAreKeptPerCarrier() {
        val updates = AtomicInteger()
        // Counts NotificationUpdateEvents. The final check expects one for updateList and one for
        // clear, and none for the loads.
        DepsLocator.instance().provide(EventBus::class.java).register(object : BusListener {
            override fun onReceiveEvent(event: Any) {
                if (event is NotificationUpdateEvent) updates.incrementAndGet()
            }
        })
        val list = listOf(CnlConfig("work", listOf("example.com")))
        complete { sdk().cnl.updateList(list, it) }
        assertEquals(list, result<List<CnlConfig>> { sdk().cnl.loadList(it) })
        // An instance for carrier "other" reads under its own key, so it sees no list.
        val other = UnifiedSdk.getInstance("other", ClientInfo("other"), UnifiedSdkConfig.newBuilder().build())
        assertEquals(emptyList<CnlConfig>(), result<List<CnlConfig>> { other.cnl.loadList(it) })
        complete { sdk().cnl.clear(it) }
        assertEquals(emptyList<CnlConfig>(), result<List<CnlConfig>> { sdk().cnl.loadList(it) })
        assertEquals(2, updates.get())
    }

    @Test
    fun cnlStorageFailureReachesTheCallback() {
        val prefs = context.getSharedPreferences("unified_sdk", Context.MODE_PRIVATE)
        val failing = object : ContextWrapper(context) {
            // Delegates every read to the real preferences but throws from edit(), so only writes
            // fail.
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = object : SharedPreferences by prefs {
                override fun edit(): SharedPreferences.Editor = throw IllegalStateException("storage failed")
            }
        }
        // Runs each task on the calling thread, and serves as both executors CarrierCnl takes.
        val direct = Executor { it.run() }
        val cnl = CarrierCnl(Gson(), KeyValueStorage(failing), "hydra", EventBus(), direct, direct)
        // Both writes must end in a VpnException delivered to their callbacks.
        failure { cnl.updateList(emptyList(), CompletableCallback(it)) }
        failure { cnl.clear(CompletableCallback(it)) }
    }

    @Test
    fun notificationFollowsConfigAndState() {
        // Started under the ":vpn" process name, the case in which these tests expect the
        // notification to be posted.
        init(context.packageName + ":vpn")
        UnifiedSdk.update(SdkNotificationConfig("Title", "Message"))
        waitFor { shown()?.text(Notification.EXTRA_TITLE) == "Title" }
        assertEquals("Message", shown()!!.text(Notification.EXTRA_TEXT))
        // The sub text carries the VPN state's name: IDLE before connecting and CONNECTED after.
        assertEquals("IDLE", shown()!!.text(Notification.EXTRA_SUB_TEXT))
        login()
        connect()
        waitFor { shown()?.text(Notification.EXTRA_SUB_TEXT) == "CONNECTED" }
    }

    @Test
    fun appDelegateReplacesTheDefault() {
        // Registered before init so the SDK builds notifications with it instead of the default.
        DepsLocator.instance().registerSingleton(NotificationDelegate::class.java, object : NotificationDelegate {
            override fun create(context: Context, config: SdkNotificationConfig, state: VpnState): Notification =
                Notification.Builder(context, "app").setContentTitle("App: " + state).build()
        })
        try {
            init(context.packageName + ":vpn")
            waitFor { shown()?.text(Notification.EXTRA_TITLE) == "App: IDLE" }
        } finally {
            // DepsLocator outlives the test, so the delegate is cleared to keep it out of later
            // tests.
            DepsLocator.instance().registerSingleton(NotificationDelegate::class.java, null)
        }
    }
}
