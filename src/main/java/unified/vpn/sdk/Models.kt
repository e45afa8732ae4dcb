/*
 * Value types shared across the SDK: carrier identity, session and auth inputs, backend responses,
 * credentials with their server list, and the SessionInfo snapshot with its builder. Most are data
 * classes compared by value. SessionConfig, StartConfig, AuthMethod, Credentials, IpName and
 * ConnectionStatus are plain classes compared by identity.
 */
package unified.vpn.sdk

import android.os.Bundle

/**
 * Two ClientInfo values with the same carrier id and flag are equal; CarrierVpn puts one in
 * StateSwitchEvent to name the carrier.
 */
data class ClientInfo(val carrierId: String, val isClearDeviceId: Boolean = false)

/**
 * The location defaults to the optimal one, which CredentialsRepository accepts for any stored
 * credentials.
 */
class SessionConfig(
    val location: String = UnifiedSdk.COUNTRY_OPTIMAL,
    val transport: String = "",
    reason: String = "",
    val extras: Map<String, Any?> = emptyMap()
) {
    /**
     * Everyone can read it, but only updateReason changes it, so an existing config can get a new
     * reason while its other fields stay fixed.
     */
    var reason: String = reason
        private set

    fun updateReason(reason: String) {
        this.reason = reason
    }

    companion object {
        fun empty() = SessionConfig()
    }
}

class StartConfig(val sessionConfig: SessionConfig, val clientInfo: ClientInfo)

class AuthMethod(val type: String, val token: String) {
    companion object {
        fun anonymous() = AuthMethod("anonymous", "")
    }
}

data class User(val id: String)

data class RemainingTraffic(val trafficUsed: Long, val trafficRemaining: Long)

data class AvailableLocations(val countries: List<String>)

enum class ConnectionType { TCP, UDP }

data class SdkInfo(val deviceId: String, val carrier: String, val accessToken: String)

data class TransportConfig(val name: String, val config: String)

/**
 * The defaults give a notification titled VPN with an empty message; DefaultNotificationDelegate
 * shows exactly these two fields.
 */
data class SdkNotificationConfig(val title: String = "VPN", val message: String = "")

data class CnlConfig(val name: String, val domains: List<String>)

/**
 * CarrierVpn treats CONNECTING as the start of a new session, clearing the active flag of every
 * carrier.
 */
enum class VpnState { IDLE, CONNECTING, CONNECTED }

data class TrafficStats(val bytesTx: Long, val bytesRx: Long)

class IpName(val ip: String, val domain: String)

class ConnectionStatus(val successIpName: IpName?)

/** What the remote VPN is started with: SwitcherParametersReader's bundle, the config and the reason. */
class Credentials(val customParams: Bundle, val config: String, val reason: String)

/**
 * country is the field that CredentialsRepository compares with a requested location.
 */
data class CredentialsServer(val ip: String, val port: Int, val name: String, val country: String)

data class PartnerApiCredentials(
    val protocol: String,
    val username: String,
    val password: String,
    val cert: String,
    val ipaddr: String,
    val openVpnCert: String,
    val clientIp: String,
    val createTime: Long,
    val expireTime: Long,
    val hydraCert: String,
    val userCountry: String,
    val userCountryRegion: String,
    val servers: List<CredentialsServer>,
    val proxy: String,
    val config: String,
    val hydraRoutes: String
) {
    /**
     * Returns the first server in list order whose ip matches, or whose name matches a non-empty
     * domain; with an empty domain only the ip is compared, and no match gives null.
     */
    fun findServerForIpName(ip: String, domain: String): CredentialsServer? =
        servers.firstOrNull { it.ip == ip || (domain.isNotEmpty() && it.name == domain) }
}

data class ConnectedServerInfo(val ip: String, val country: String)

data class SdkConnectionInfo(
    val location: String,
    val transport: String,
    val targetCountry: String,
    val carrier: String,
    val extras: Map<String, String>
)

/**
 * Every field has a default, so SessionInfo() is an idle session with nothing set.
 */
data class SessionInfo(
    val state: VpnState = VpnState.IDLE,
    val sessionConfig: SessionConfig? = null,
    val config: String = "",
    val clientInfo: ClientInfo? = null,
    val carrier: String = "",
    val transport: String = "",
    val credentials: PartnerApiCredentials? = null,
    val reason: String = "",
    val transportConfig: String = "",
    val connectionStatus: ConnectionStatus? = null,
    val connectedServerInfo: ConnectedServerInfo? = null
) {
    class Builder {
        /**
         * Each with* replaces info with a modified copy, so a value already returned by build()
         * never changes through later calls on the same builder.
         */
        private var info = SessionInfo()

        fun withState(state: VpnState) = apply { info = info.copy(state = state) }
        fun withSessionConfig(config: SessionConfig) = apply { info = info.copy(sessionConfig = config) }
        fun withConfig(config: String) = apply { info = info.copy(config = config) }
        fun withClientInfo(clientInfo: ClientInfo) = apply { info = info.copy(clientInfo = clientInfo) }
        fun withCarrier(carrier: String) = apply { info = info.copy(carrier = carrier) }
        fun withTransport(transport: String) = apply { info = info.copy(transport = transport) }
        fun withCredentials(credentials: PartnerApiCredentials?) = apply { info = info.copy(credentials = credentials) }
        fun withReason(reason: String) = apply { info = info.copy(reason = reason) }
        fun withTransportConfig(config: String) = apply { info = info.copy(transportConfig = config) }
        fun withStatus(status: ConnectionStatus) = apply { info = info.copy(connectionStatus = status) }
        fun withConnectedServerInfo(server: ConnectedServerInfo) = apply { info = info.copy(connectedServerInfo = server) }
        fun build() = info
    }
}

/**
 * Built only through newBuilder(); the callback mode is UI unless the builder is told otherwise.
 */
class UnifiedSdkConfig private constructor(private val mode: CallbackMode) {

    enum class CallbackMode { UI, BACKGROUND }

    fun getMode(): CallbackMode = mode

    class Builder {
        private var mode = CallbackMode.UI

        fun mode(mode: CallbackMode) = apply { this.mode = mode }

        fun build() = UnifiedSdkConfig(mode)
    }

    companion object {
        fun newBuilder() = Builder()
    }
}

interface Config

interface RemoteConfig
