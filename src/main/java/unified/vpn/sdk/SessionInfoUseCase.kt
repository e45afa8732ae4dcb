/*
 * Builds a SessionInfo snapshot by querying a remote VPN service whose calls return Bolts tasks.
 * getStatus runs five steps in a fixed order, each awaiting tasks through taskToSuspend and
 * writing into one shared SessionInfo.Builder. The custom params of the last credentials are
 * parsed into start config, credentials and client info.
 */
package unified.vpn.sdk

import android.os.Bundle

import com.anchorfree.bolts.Task
import com.anchorfree.bolts.TaskCompletionSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class SessionInfoUseCase(
    private val remoteVpn: RemoteVpnBolts,
    private val switcherParametersReader: SwitcherParametersReader,
    private val scope: CoroutineScope
) {

    private fun <T> CoroutineScope.suspendToTask(
        action: suspend () -> T
    ): Task<T> {
        val task = TaskCompletionSource<T>()
        launch {
            runCatching {
                action.invoke()
            }.onSuccess {
                task.trySetResult(it)
            }.onFailure {
                task.setError(VpnException.cast(it))
            }
        }
        return task.task
    }

    /**
     * Resumes the coroutine from the task's continuation. A faulted task rethrows its error in the
     * caller; otherwise its result is returned, and that result may be null.
     */
    private suspend fun <T> Task<T>.taskToSuspend(): T? {
        return suspendCancellableCoroutine { cont ->
            continueWith {
                if (it.isFaulted) {
                    cont.resumeWithException(it.error)
                } else {
                    cont.resume(it.result)
                }
            }
        }
    }

    suspend fun getStatus(): SessionInfo {
        // Steps run one after another. An exception from any step leaves getStatus, so no partly
        // built SessionInfo is returned.
        return withContext(scope.coroutineContext) {
            val builder = SessionInfo.Builder()
            buildStateTask(builder)
            buildCredsStatus(builder)
            buildTransportConfig(builder)
            buildConnectionInfo(builder)
            buildConnectedServerStatus(builder)
            builder.build()
        }
    }

    private suspend fun buildConnectedServerStatus(builder: SessionInfo.Builder) {
        // lastCredentials and connectionStatus are fetched again here instead of being shared with
        // the earlier steps, so they can reflect a different moment.
        val serverCredentials = remoteVpn.lastCredentials.taskToSuspend()
        val connectionStatus = remoteVpn.connectionStatus.taskToSuspend()
        // An empty default is set first so the field is always filled. It is replaced only when
        // credentials, status, a successful ip name and a matching server entry are all present.
        builder.withConnectedServerInfo(ConnectedServerInfo("", ""))
        if (serverCredentials != null && connectionStatus != null) {
            val credentials = switcherParametersReader.credentialsFromResponse(
                serverCredentials.customParams
            )

            connectionStatus.successIpName?.let { ipName ->
                val serverEntry =
                    credentials?.findServerForIpName(ipName.ip, ipName.domain) ?: return@let
                builder.withConnectedServerInfo(
                    ConnectedServerInfo(
                        ipName.ip,
                        serverEntry.country
                    )
                )
            }
        }
    }

    private suspend fun buildCredsStatus(builder: SessionInfo.Builder) {
        val serverCredentials = remoteVpn.lastCredentials.taskToSuspend()

        if (serverCredentials != null) {
            val startConfig = switcherParametersReader.startConfigFromResponse(
                serverCredentials.customParams
            )

            val credentials = switcherParametersReader.credentialsFromResponse(
                serverCredentials.customParams
            )

            val clientInfo = switcherParametersReader.clientInfo(
                serverCredentials.customParams
            )

            builder
                .withSessionConfig(startConfig.sessionConfig)
                .withConfig(serverCredentials.config)
                .withClientInfo(clientInfo)
                .withCarrier(clientInfo.carrierId)
                .withTransport(startConfig.sessionConfig.transport)
                .withCredentials(credentials)
                .withReason(serverCredentials.reason)
        } else {
            // Without credentials, only these four fields are reset. Client info, carrier and
            // reason are left as the builder holds them.
            builder
                .withSessionConfig(SessionConfig.empty())
                .withConfig("")
                .withTransport("")
                .withCredentials(null)
        }
    }

    private suspend fun buildConnectionInfo(builder: SessionInfo.Builder) {
        val status = remoteVpn.connectionStatus.taskToSuspend()
        // A null status leaves the builder's status unset rather than clearing it.
        if (status != null) {
            builder.withStatus(status)
        }
    }

    private suspend fun buildTransportConfig(builder: SessionInfo.Builder) {
        // Operation 1 asks the transport for the last config it used
        val ret = remoteVpn.transportBundleOperation(
            1,
            Bundle.EMPTY
        ).taskToSuspend()
        // The transport config is set only when the bundle is non-null and contains this key.
        ret?.getString("extra:last:config")?.let {
            builder.withTransportConfig(it)
        }
    }

    private suspend fun buildStateTask(builder: SessionInfo.Builder) {
        // The state is written only when the task yields a non-null value.
        remoteVpn.state.taskToSuspend()?.let {
            builder.withState(it)
        }
    }
}
