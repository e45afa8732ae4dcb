/*
 * Wraps a VpnStateListener so it hears a state only when it differs from the last one forwarded.
 * Errors are passed straight through.
 */
package unified.vpn.sdk

internal class StateVpnListener(private val delegate: VpnStateListener) : VpnStateListener {

    private var lastState: VpnState? = null

    fun initialState(state: VpnState) {
        synchronized(this) {
            // Once any state has been forwarded, the initial state is ignored.
            if (null == lastState) {
                vpnStateChanged(state)
            }
        }
    }

    override fun vpnStateChanged(state: VpnState) {
        synchronized(this) {
            // Repeated states are dropped. For example, CONNECTED followed by CONNECTED reaches
            // the delegate once.
            if (lastState != state) {
                lastState = state
                delegate.vpnStateChanged(state)
            }
        }
    }

    override fun vpnError(e: VpnException) {
        delegate.vpnError(e)
    }

    /**
     * A fresh wrapper around the same delegate matches an existing one, and hashCode follows the
     * delegate, so removal by a new wrapper works.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is StateVpnListener) {
            return this.delegate == other.delegate
        }
        if (other is VpnStateListener) {
            return this.delegate === other
        }
        return false
    }

    override fun hashCode(): Int {
        return delegate.hashCode()
    }
}
