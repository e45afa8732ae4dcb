/*
 * Builds a CarrierBackend for DepsLocator from an options map. Without a ClientInfo under "client"
 * it returns null. Otherwise it resolves the token repository, credentials repository and partner
 * API with the same options, and the event bus without options. It then passes all of them, with
 * the client info, to the constructor.
 */
package unified.vpn.sdk

class CarrierBackendFactory : DepsLocator.DepsFactory<CarrierBackend> {
    override fun create(opts: Map<String, Any>?): CarrierBackend? {
        // A null map or a missing "client" entry yields null; a non-null value of another type
        // makes the cast throw ClassCastException.
        val clientInfo = opts?.get("client") as ClientInfo? ?: return null

        // A dependency of another type throws here, and a missing one in the CarrierBackend
        // constructor.
        val tokenRepository = DepsLocator.instance()
            .provide(
                AccessTokenRepository::class.java,
                opts
            )

        val credentialsRepository = DepsLocator.instance()
            .provide(
                CredentialsRepository::class.java,
                opts
            )

        val apiClient = DepsLocator.instance()
            .provide(
                PartnerApi::class.java,
                opts
            )

        val eventBus = DepsLocator.instance()
            .provide(EventBus::class.java)

        return CarrierBackend(
            tokenRepository,
            credentialsRepository,
            apiClient,
            clientInfo,
            eventBus
        )
    }
}
