/*
 * Notification path for the VPN service. UnifiedSDKNotificationService subscribes to the EventBus
 * when built and remembers the last VpnState it saw. On each state event or
 * NotificationUpdateEvent it builds a notification with the app's delegate or the default one and
 * hands it to RemoteDaemonService. Telemetry, also self-registering, forwards state events to the
 * tracker in coroutines, and Tracker holds one Telemetry.
 */
package unified.vpn.sdk

import android.app.Notification
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Builds the VPN service's notification; an app may register its own in DepsLocator. */
interface NotificationDelegate {
    fun create(context: Context, config: SdkNotificationConfig, state: VpnState): Notification
}

class DefaultNotificationDelegate : NotificationDelegate {
    /**
     * Uses the notification channel "vpn" and shows the state name as sub-text; this
     * Notification.Builder constructor needs API 26.
     */
    override fun create(context: Context, config: SdkNotificationConfig, state: VpnState): Notification =
        Notification.Builder(context, "vpn")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(config.title)
            .setContentText(config.message)
            .setSubText(state.name)
            .build()
}

/** Shows the notification for the current state on each state change and notification update. */
class UnifiedSDKNotificationService(
    private val context: Context,
    eventBus: EventBus,
    private val configSource: UnifiedSdkConfigSource,
    private val notificationDelegate: NotificationDelegate?,
    private val defaultNotificationDelegate: DefaultNotificationDelegate,
    private val remoteDaemonService: RemoteDaemonService,
    scope: CoroutineScope
) : BusListener {
    /**
     * The last state seen on the bus; it starts at IDLE, so an update before any state event shows
     * IDLE.
     */
    private var state = VpnState.IDLE

    init {
        eventBus.register(this)
    }

    @Synchronized
    override fun onReceiveEvent(event: Any) {
        if (event is VpnStateEvent) {
            state = event.state
        } else if (event !is NotificationUpdateEvent) {
            // Any other event type leaves both the state and the notification untouched.
            return
        }
        // An app delegate, when present, replaces the default entirely.
        val delegate = notificationDelegate ?: defaultNotificationDelegate
        remoteDaemonService.showNotification(delegate.create(context, configSource.notificationConfig(), state))
    }
}

/** Hands VpnStateEvents to the analytics tracker while analytics is enabled. */
class Telemetry(
    private val configSource: UnifiedSdkConfigSource,
    eventBus: EventBus,
    private val tracker: UcrTracker,
    delegateFactory: TelemetryDelegateFactory,
    private val scope: CoroutineScope
) : BusListener {
    init {
        eventBus.register(this)
    }

    override fun onReceiveEvent(event: Any) {
        // The analytics flag is checked for each event, so a change takes effect on the next
        // state; tracking runs in the scope and never blocks the poster.
        if (event is VpnStateEvent && configSource.isAnalyticsEnabled()) {
            scope.launch { tracker.track("vpn_state", mapOf("state" to event.state.name)) }
        }
    }
}

enum class Tracker {
    INSTANCE;

    @Volatile
    var delegate: Telemetry? = null
        private set

    fun setTrackerDelegate(delegate: Telemetry) {
        this.delegate = delegate
    }
}
