package unified.vpn.sdk

class CarrierBackendFactory : DepsLocator.DepsFactory<CarrierBackend> {
    override fun create(opts: Map<String, Any>?): CarrierBackend? {
        // Returns null when opts is null or has no "client". A "client" value of another type
        // throws ClassCastException.
        val clientInfo = opts?.get("client") as ClientInfo? ?: return null

        // These casts throw if provide returns null or an instance of another type.
        val tokenRepository = DepsLocator.instance()
            .provide(
                AccessTokenRepository::class.java,
                opts
            ) as AccessTokenRepository

        val credentialsRepository = DepsLocator.instance()
            .provide(
                CredentialsRepository::class.java,
                opts
            ) as CredentialsRepository<*, *>

        val apiClient = DepsLocator.instance()
            .provide(
                PartnerApi::class.java,
                opts
            ) as PartnerApi<*, *>

        // EventBus is resolved without opts, unlike the other dependencies.
        val eventBus = DepsLocator.instance()
            .provide(EventBus::class.java) as EventBus

        return CarrierBackend(
            tokenRepository,
            credentialsRepository,
            apiClient,
            clientInfo,
            eventBus
        )
    }
}
