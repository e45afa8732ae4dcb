/*
 * HTTP client for the carrier's partner backend. Every public call goes through call(), which
 * POSTs a form with the stored access token, the carrier id and the call's own fields to a base
 * URL plus the path on a Bolts background thread. It then parses the response body with the given
 * function. login stores the returned access token; the others parse JSON into models or return
 * the raw body.
 */
package unified.vpn.sdk

import com.anchorfree.bolts.Task
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.FormBody
import okhttp3.Request

/**
 * The carrier's partner backend over HTTP. The URLs come from UnifiedSdkConfigSource, fewest
 * failures first; with fallback URLs on, a URL that can't be reached gives way to the next.
 */
class PartnerApi<U : User, C : PartnerApiCredentials>(
    private val clientInfo: ClientInfo,
    private val tokenRepository: AccessTokenRepository,
    private val configSource: UnifiedSdkConfigSource,
    private val networkLayer: SdkNetworkLayer,
    private val urlPrefs: ReportUrlPrefs,
    private val gson: Gson,
    private val userType: Class<U>,
    private val credentialsType: Class<C>
) {

    /** Logs in and keeps the access token that the backend gives. */
    fun login(auth: AuthMethod, deviceInfo: Map<String, String>): Task<U> = call("login", deviceInfo + mapOf("auth_type" to auth.type, "auth_token" to auth.token)) {
        // The token is stored before the user is parsed, so it is kept even if parsing the user
        // field then throws.
        val response = JsonParser.parseString(it).asJsonObject
        tokenRepository.store(response["access_token"].asString)
        gson.fromJson(response["user"], userType)
    }

    fun logout(): Task<String> = call("logout") { it }

    fun currentUser(): Task<U> = call("current") { gson.fromJson(it, userType) }

    fun remainingTraffic(): Task<RemainingTraffic> = call("remaining") { gson.fromJson(it, RemainingTraffic::class.java) }

    fun locations(type: ConnectionType): Task<AvailableLocations> = call("countries", mapOf("type" to type.name)) {
        gson.fromJson(it, AvailableLocations::class.java)
    }

    fun purchase(rawJson: String, type: String): Task<String> = call("purchase", mapOf("raw_json" to rawJson, "type" to type)) { it }

    /**
     * The id is sent as its decimal string, since form values are strings.
     */
    fun deletePurchase(id: Int): Task<String> = call("purchase/delete", mapOf("id" to id.toString())) { it }

    fun credentials(location: String): Task<C> = call("credentials", mapOf("country" to location)) { gson.fromJson(it, credentialsType) }

    fun remoteConfig(): Task<String> = call("config") { it }

    private fun <T> call(path: String, params: Map<String, String> = emptyMap(), parse: (String) -> T): Task<T> = Task.callInBackground {
        // access_token and carrier_id come first; a param with the same name is added again rather
        // than replacing them.
        val form = FormBody.Builder().add("access_token", tokenRepository.load()).add("carrier_id", clientInfo.carrierId)
        params.forEach { (name, value) -> form.add(name, value) }
        val body = form.build()
        val urls = urlPrefs.order(configSource.backendUrls())
        // With fallback off, only the first ordered URL is tried.
        val tried = if (configSource.isUseFallbackUrls()) urls else urls.take(1)
        var failure: IOException? = null
        for (url in tried) {
            val response = try {
                networkLayer.client.newCall(Request.Builder().url("$url/$path").post(body).build()).execute()
            } catch (e: IOException) {
                urlPrefs.reportFailure(url)
                failure = e
                continue
            }
            // use closes the response once the body has been read.
            val text = response.use { it.body!!.string() }
            if (!response.isSuccessful) {
                // An HTTP error ends the call at once, with no later URL tried and no failure
                // reported, and the exception carries the JSON error field.
                throw VpnException(JsonParser.parseString(text).asJsonObject["error"].asString)
            }
            // An exception thrown by parse faults the task just like a network error.
            return@callInBackground parse(text)
        }
        // Reached when every tried URL failed at the network level, giving the last IOException,
        // or when the list was empty; either way it becomes a VpnException.
        throw VpnException.cast(failure ?: IOException("No backend URL"))
    }
}
