/*
 * Minimal synchronous event bus. register returns a subscription whose cancel removes that
 * listener, and post calls the listeners in registration order. Events are plain objects that
 * listeners match by type.
 */
package unified.vpn.sdk

import java.util.concurrent.CopyOnWriteArrayList

interface BusListener {
    fun onReceiveEvent(event: Any)
}

/** Delivers each posted event to every registered listener on the posting thread. */
class EventBus {

    fun interface BusSubscription {
        fun cancel()
    }

    /**
     * Copy-on-write, so a listener may register or cancel during post; the loop keeps the list as
     * it was when posting began.
     */
    private val listeners = CopyOnWriteArrayList<BusListener>()

    fun register(listener: BusListener): BusSubscription {
        listeners.add(listener)
        return BusSubscription { listeners.remove(listener) }
    }

    fun post(event: Any) {
        for (listener in listeners) {
            // An exception from a listener stops this loop and reaches the poster.
            listener.onReceiveEvent(event)
        }
    }
}

class VpnStateEvent(val state: VpnState)

class NotificationUpdateEvent

class CarrierLoginEvent(val carrier: String, val extras: android.os.Bundle)

/** Pairs the state a session was in with the ClientInfo of the carrier that ran it. */
class StateSwitchEvent(val state: Pair<VpnState, Any>)
