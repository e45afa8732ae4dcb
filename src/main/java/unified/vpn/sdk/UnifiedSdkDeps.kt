/*
 * Builds the SDK's object graph in DepsLocator. One shared KeyValueStorage and Gson feed most
 * singletons, while per-carrier objects are registered as factories that need a ClientInfo under
 * the "client" option. Those factories ask the locator for what they depend on, so PartnerApi,
 * CredentialsRepository and RemoteConfigLoader are wired through it. safeInflate and executor turn
 * the manifest's logger name and the callback mode into objects.
 */
package unified.vpn.sdk

import android.content.Context
import com.anchorfree.bolts.Task
import com.google.gson.Gson
import java.util.concurrent.Executor

/** What the app's manifest meta-data gives the SDK: the class name of its logger, if any. */
class DepsData(val loggerClassSpec: String?)

object UnifiedSdkDeps {
    const val META_LOGGER = "unified.vpn.sdk.logger"

    /** Registers every dependency afresh; the lookups with a "client" in their opts get factories. */
    fun configure(context: Context) {
        val locator = DepsLocator.instance()
        val storage = KeyValueStorage(context)
        val gson = Gson()
        val configSource = UnifiedSdkConfigSource(storage, gson)
        val remoteVpn = RemoteVpnBolts(RemoteVpn())
        locator.registerSingleton(KeyValueStorage::class.java, storage)
        locator.registerSingleton(Gson::class.java, gson)
        locator.registerSingleton(EventBus::class.java, EventBus())
        locator.registerSingleton(RemoteVpnBolts::class.java, remoteVpn)
        locator.registerSingleton(UnifiedSdkConfigSource::class.java, configSource)
        locator.registerSingleton(SwitcherParametersReader::class.java, SwitcherParametersReader(gson))
        locator.registerSingleton(SwitchableSourceFactory::class.java, SwitchableSourceFactory())
        locator.registerSingleton(CredsSourcePicker::class.java, CredsSourcePicker())
        locator.registerSingleton(RemoteDaemonService::class.java, RemoteDaemonService(context))
        locator.registerSingleton(UcrTrackerFactory::class.java, UcrTrackerFactory())
        locator.registerSingleton(NetworkTypeSource::class.java, NetworkTypeSource(context))
        locator.registerSingleton(RetryService::class.java, RetryService())
        // metaData is null when the manifest has none, and then DepsData holds a null logger name.
        locator.registerSingleton(DepsData::class.java, DepsData(context.applicationInfo.metaData?.getString(META_LOGGER)))
        locator.registerSingleton(RemoteConfigAccess::class.java, RemoteConfigAccess(storage))
        locator.registerSingleton(DefaultNotificationDelegate::class.java, DefaultNotificationDelegate())
        locator.registerSingleton(CarrierDepsHolder::class.java, CarrierDepsHolder())
        locator.registerSingleton(DeviceIDProvider::class.java, DeviceIDProvider(storage))
        locator.registerSingleton(ReportUrlPrefs::class.java, ReportUrlPrefs(storage, gson))
        locator.registerSingleton(HttpClientConfigurer::class.java, HttpClientConfigurer.EMPTY)
        // SdkNetworkLayer is registered as a factory, so the options it is asked with, such as
        // "protected", shape each layer it makes.
        locator.registerFactory(SdkNetworkLayer::class.java, SdkNetworkLayerFactory(context))
        locator.registerFactory(CarrierBackend::class.java, CarrierBackendFactory())
        locator.registerFactory(AccessTokenRepository::class.java, clientFactory { AccessTokenRepository(storage, it.carrierId) })
        locator.registerFactory(PartnerApi::class.java, clientFactory {
            // PartnerApi gets its own AccessTokenRepository, which shares the storage and the
            // carrier's key with the one registered above, so both see the same token.
            PartnerApi(
                it, AccessTokenRepository(storage, it.carrierId), configSource, locator.provide(SdkNetworkLayer::class.java),
                locator.provide(ReportUrlPrefs::class.java), gson, User::class.java, PartnerApiCredentials::class.java
            )
        })
        locator.registerFactory(CredentialsRepository::class.java, clientFactory {
            // Passes the same ClientInfo on as the "client" option, so the PartnerApi it gets is
            // for the same carrier.
            CredentialsRepository(locator.provide(PartnerApi::class.java, mapOf("client" to it)), CredentialsStorage(storage, it.carrierId))
        })
        locator.registerFactory(RemoteConfigLoader::class.java, clientFactory {
            RemoteConfigLoader(locator.provide(PartnerApi::class.java, mapOf("client" to it)), locator.provide(RemoteConfigAccess::class.java), it.carrierId)
        })
    }

    private fun <T> clientFactory(create: (ClientInfo) -> T) = object : DepsLocator.DepsFactory<T> {
        // Returns null when opts is null, lacks "client" or maps it to null, so an object is made
        // only when a ClientInfo is given.
        override fun create(opts: Map<String, Any>?): T? = (opts?.get("client") as ClientInfo?)?.let(create)
    }

    /** The app's logger, made from its class name; null when there is none or it can't be made. */
    fun safeInflate(classSpec: String?): UnifiedLogDelegate? =
        classSpec?.let { runCatching { Class.forName(it).getDeclaredConstructor().newInstance() as UnifiedLogDelegate }.getOrNull() }

    /**
     * Only the UI mode runs callbacks on the UI thread; every other mode gets the background
     * executor.
     */
    fun executor(mode: UnifiedSdkConfig.CallbackMode): Executor =
        if (mode == UnifiedSdkConfig.CallbackMode.UI) Task.UI_THREAD_EXECUTOR else Task.BACKGROUND_EXECUTOR
}
