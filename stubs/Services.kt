// Stand-ins for two services of the app's VPN side: the analytics client (UcrTracker, which writes
// each event to the Logger) and the VPN service's foreground handle (RemoteDaemonService, which
// shows the notification through NotificationManager).
package unified.vpn.sdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

class UcrTracker(private val name: String) {
    fun track(event: String, params: Map<String, String>) {
        LOGGER.info("%s: %s %s", name, event, params)
    }

    companion object {
        private val LOGGER = Logger.create("UcrTracker")
    }
}

class UcrTrackerFactory {
    fun create(name: String = "default") = UcrTracker(name)
}

class RemoteDaemonService(private val context: Context) {
    fun showNotification(notification: Notification) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel(notification.channelId, "VPN", NotificationManager.IMPORTANCE_LOW))
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        const val NOTIFICATION_ID = 1
    }
}
