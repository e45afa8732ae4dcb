/*
 * Builds the SdkNetworkLayer that DepsLocator hands out, taking the shared RemoteVpnBolts and
 * HttpClientConfigurer from DepsLocator and wrapping the delegate's VPN router in a
 * ControllableVpnRouter.
 */
package unified.vpn.sdk

import android.content.Context

class SdkNetworkLayerFactory(private val context: Context) : DepsLocator.DepsFactory<SdkNetworkLayer> {

    override fun create(opts: Map<String, Any>?): SdkNetworkLayer {
        val remoteVpnBolts = DepsLocator.instance().provide(RemoteVpnBolts::class.java)
        val clientConfigurer = DepsLocator.instance().provide(HttpClientConfigurer::class.java)
        // Only a Boolean true under "protected" passes false to the router. Null opts, a missing
        // key or any other value pass true.
        return when (opts?.get("protected")) {
            true -> {
                SdkNetworkLayer(
                    context,
                    clientConfigurer,
                    ControllableVpnRouter(
                        false,
                        remoteVpnBolts.delegate.vpnRouter
                    )
                )
            }
            else -> SdkNetworkLayer(
                context,
                clientConfigurer,
                ControllableVpnRouter(
                    true,
                    remoteVpnBolts.delegate.vpnRouter
                )
            )
        }
    }
}
