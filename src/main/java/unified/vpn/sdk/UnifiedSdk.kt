package unified.vpn.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.os.Parcelable

import com.anchorfree.bolts.Task

/**
 * Main SDK entry point.
 * Used to initialize and configure your SDK instance.
 */
interface UnifiedSdk {

    fun clear()

    val vpn: Vpn

    val remoteConfig: RemoteConfig

    val config: Config

    val backend: Backend

    val cnl: Cnl

    /**
     * Gets info about the SDK.
     *
     * @param callback - A callback that receives the info.
     */
    fun getInfo(callback: Callback<SdkInfo>)

    companion object {

        internal const val DEFAULT = "[vpnAccess]"
        const val COUNTRY_OPTIMAL = ""

        /**
         * Initializes SDK.
         *
         * @param context - Application context
         */
        @JvmStatic
        fun init(context: Context) {
            UnifiedSdkDeps.configure(context)

            SdkInitProvider.global = UnifiedSdkGlobal(context)
        }

        @JvmStatic
        fun reset(
            logout: Boolean,
            callback: CompletableCallback
        ) {
            UnifiedSdkGlobal.reset(logout, callback)
        }

        @JvmStatic
        fun setLoggingLevel(level: Int) {
            UnifiedSdkGlobal.setLoggingLevel(level)
        }

        @JvmStatic
        fun update(
            transportConfigs: List<TransportConfig>,
            callback: CompletableCallback
        ) {
            UnifiedSdkGlobal.update(transportConfigs, callback)
        }

        @JvmStatic
        fun update(callbackMode: UnifiedSdkConfig.CallbackMode) {
            UnifiedSdkGlobal.update(callbackMode)
        }

        @JvmStatic
        fun update(urls: List<String>) {
            UnifiedSdkGlobal.update(urls)
        }

        @JvmStatic
        fun setReconnectionEnabled(enabled: Boolean) {
            UnifiedSdkGlobal.setReconnectionEnabled(enabled)
        }

        @JvmStatic
        fun update(notificationConfig: SdkNotificationConfig) {
            UnifiedSdkGlobal.update(notificationConfig)
        }

        @JvmStatic
        fun setAnalyticsEnabled(enabled: Boolean) {
            UnifiedSdkGlobal.setAnalyticsEnabled(enabled)
        }

        /**
         * Fetch current vpn and connection state
         */
        @JvmStatic
        fun getStatus(callback: Callback<SessionInfo>) {
            UnifiedSdkGlobal.getInstance().getStatus(callback)
        }

        @JvmStatic
        fun addVpnStateListener(listener: VpnStateListener) {
            val sdkGlobal = UnifiedSdkGlobal.getInstance()
            // A new wrapper is made on every call; it compares equal to any other wrapper of the
            // same listener, and removal relies on that.
            val stateVpnListener = StateVpnListener(listener)
            // Locks the collection itself, the same monitor removeVpnStateListener uses.
            synchronized(sdkGlobal.vpnStateListeners) {
                sdkGlobal.vpnStateListeners.add(stateVpnListener)
            }
            // The current state is requested only after the wrapper is registered, so no change is
            // missed. If a change arrives first, initialState is ignored and the newer state
            // stays.
            getVpnState(object : Callback<VpnState> {
                override fun success(data: VpnState) {
                    // Delivery runs on CALLBACK_EXECUTOR, not on the thread that answered
                    // getVpnState. The lambda returns null because Task.call needs a result.
                    Task.call({
                        stateVpnListener.initialState(
                            data
                        )
                        null
                    }, UnifiedSdkGlobal.CALLBACK_EXECUTOR)
                }

                // A failed lookup goes to vpnError and leaves the wrapper with no state, so the
                // next state change is always delivered.
                override fun failure(e: VpnException) {
                    Task.call({
                        stateVpnListener.vpnError(e)
                        null
                    }, UnifiedSdkGlobal.CALLBACK_EXECUTOR)
                }
            })
        }

        @SuppressLint("ImplicitSamInstance")
        @JvmStatic
        fun removeVpnStateListener(listener: VpnStateListener) {
            val sdkGlobal = UnifiedSdkGlobal.getInstance()
            synchronized(sdkGlobal.vpnStateListeners) {
                // A fresh wrapper is enough to remove the stored one, because StateVpnListener
                // equality and hash follow the wrapped listener.
                sdkGlobal.vpnStateListeners.remove(
                    StateVpnListener(
                        listener
                    )
                )
            }
        }

        @JvmStatic
        fun addTrafficListener(listener: TrafficListener) {
            UnifiedSdkGlobal.addTrafficListener(listener)
        }

        @JvmStatic
        fun removeTrafficListener(listener: TrafficListener) {
            UnifiedSdkGlobal.removeTrafficListener(listener)
        }

        @JvmStatic
        fun addVpnCallListener(listener: VpnCallback<Parcelable>) {
            val sdkGlobal = UnifiedSdkGlobal.getInstance()
            // Same monitor as removeVpnCallListener. The listener is stored as given, without a
            // wrapper, so removal needs the same object or one equal to it.
            synchronized(sdkGlobal.vpnCallbacks) {
                sdkGlobal.vpnCallbacks.add(listener)
            }
        }

        @JvmStatic
        fun removeVpnCallListener(listener: VpnCallback<*>) {
            val sdkGlobal = UnifiedSdkGlobal.getInstance()
            synchronized(sdkGlobal.vpnCallbacks) {
                sdkGlobal.vpnCallbacks.remove(listener)
            }
        }

        @JvmStatic
        fun getTrafficStats(callback: Callback<TrafficStats>) {
            UnifiedSdkGlobal.getTrafficStats(callback)
        }

        /**
         * Gets current VPN state.
         *
         * @param callback - A callback that to be called
         */
        @JvmStatic
        fun getVpnState(callback: Callback<VpnState>) {
            UnifiedSdkGlobal.getVpnState(callback)
        }

        @JvmStatic
        fun getInstance(name: String): UnifiedSdk {
            return UnifiedSdkGlobal.getInstance(name)
        }

        /**
         * Fetch instance of the default SDK configuration
         */
        @JvmStatic
        fun getInstance(): UnifiedSdk {
            return getInstance(DEFAULT)
        }

        /**
         * Fetch instance of the default SDK configuration
         * if not exist will be used client info and config from builder
         *
         * @param clientInfo -client info
         * @param config -SDK configuration
         */
        @JvmStatic
        fun getInstance(clientInfo: ClientInfo, config: UnifiedSdkConfig): UnifiedSdk {
            return getInstance(DEFAULT, clientInfo, config)
        }

        /**
         * Fetch instance of the default SDK configuration
         * if not exist will be used client info and config from builder
         *
         * @param clientInfo -client info
         */
        @JvmStatic
        fun getInstance(clientInfo: ClientInfo): UnifiedSdk {
            // Same as the three-argument form with DEFAULT and a config holding only the builder
            // defaults.
            return getInstance(
                DEFAULT,
                clientInfo,
                UnifiedSdkConfig.newBuilder().build()
            )
        }

        /**
         * Resets and clean all SDK instances
         */
        @JvmStatic
        fun clearInstances() {
            UnifiedSdkGlobal.clearInstances()
        }

        /**
         * Resets and clean instance of concrete SDK configuration
         *
         * @param name SDK instance name
         */
        @JvmStatic
        fun clearInstance(name: String) {
            UnifiedSdkGlobal.clearInstance(name)
        }

        /**
         * Fetch instance of concrete SDK configuration
         * if not exist will be used client info and config from builder
         *
         * @param name - instance name of concrete SDK configuration
         * @param clientInfo - client info of
         * @param config -SDK configuration
         */
        @JvmStatic
        fun getInstance(
            name: String,
            clientInfo: ClientInfo,
            config: UnifiedSdkConfig
        ): UnifiedSdk {
            return UnifiedSdkGlobal.getInstance(name, clientInfo, config)
        }

        @JvmStatic
        fun setUseFallbackUrls(enabled: Boolean) {
            UnifiedSdkGlobal.getInstance().setUseFallbackUrls(enabled)
        }

    }
}
