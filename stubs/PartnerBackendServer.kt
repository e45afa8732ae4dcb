// Stand-in for the partner backend server and the store's purchase check, on 127.0.0.1 (JDK's
// HttpServer, form posts in, JSON out). Logins make users and access tokens; logout ends a token.
// Credentials name its own VPN endpoint as the server: a TCP port that reads a user name line,
// answers "OK", and counts each user's bytes both ways, which remaining traffic subtracts from the
// limit. A purchase is unpaid until the test's own markPaid call.
package unified.vpn.sdk

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

class PartnerBackendServer(
    private val countries: List<String>,
    private val remoteConfig: String,
    private val trafficLimit: Long
) : Closeable {
    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress(LOOPBACK, 0), 0)
    private val vpn = ServerSocket(0, 50, LOOPBACK)
    private val ids = AtomicInteger()
    private val purchaseIds = AtomicInteger()
    private val users = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val paid = ConcurrentHashMap.newKeySet<String>()
    private val purchases = ConcurrentHashMap<Int, String>()
    private val traffic = ConcurrentHashMap<String, AtomicLong>()
    private val connections = CopyOnWriteArrayList<Socket>()

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { exchange -> exchange.use { handle(it) } }
        http.start()
        Thread { while (!vpn.isClosed) runCatching { serve(vpn.accept()) } }.apply { isDaemon = true }.start()
    }

    /** The store's verification: this purchase is paid from now on. */
    fun markPaid(rawJson: String) {
        paid.add(rawJson)
    }

    /** Closes every VPN connection, as a network going away would. */
    fun dropVpnConnections() {
        connections.forEach { it.close() }
        connections.clear()
    }

    fun bytesOf(user: String): Long = traffic[user]?.get() ?: 0

    override fun close() {
        http.stop(0)
        vpn.close()
        dropVpnConnections()
    }

    private fun handle(exchange: HttpExchange) {
        val params = exchange.requestBody.readBytes().decodeToString().split("&").filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split("=", limit = 2) + "").map { part -> URLDecoder.decode(part, "UTF-8") }
            name to value
        }
        val path = exchange.requestURI.path
        val (status, body) = if (path == "/login") login(params) else {
            val user = tokens[params["access_token"]]
            if (user == null) 401 to error("Not logged in") else answer(path, user, params)
        }
        val bytes = gson.toJson(body).toByteArray()
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun login(params: Map<String, String>): Pair<Int, Any> {
        val token = params["auth_token"].orEmpty()
        val key = if (token.isEmpty()) "device:" + (params["device_id"] ?: UUID.randomUUID()) else params["auth_type"] + ":" + token
        val user = users.getOrPut(key) { "user" + ids.incrementAndGet() }
        val accessToken = UUID.randomUUID().toString()
        tokens[accessToken] = user
        return 200 to mapOf("access_token" to accessToken, "user" to User(user))
    }

    private fun answer(path: String, user: String, params: Map<String, String>): Pair<Int, Any> = when (path) {
        "/logout" -> {
            tokens.remove(params["access_token"])
            200 to emptyMap<String, String>()
        }
        "/current" -> 200 to User(user)
        "/remaining" -> 200 to RemainingTraffic(bytesOf(user), trafficLimit - bytesOf(user))
        "/countries" -> 200 to AvailableLocations(countries)
        "/config" -> 200 to gson.fromJson(remoteConfig, Any::class.java)
        "/credentials" -> credentials(user, params["country"].orEmpty())
        "/purchase" -> if (params["raw_json"] in paid) {
            val id = purchaseIds.incrementAndGet()
            purchases[id] = user
            200 to mapOf("id" to id)
        } else 402 to error("Purchase is not paid")
        "/purchase/delete" -> if (purchases.remove(params["id"]?.toIntOrNull()) != null) 200 to emptyMap<String, String>()
            else 404 to error("No such purchase")
        else -> 404 to error("Not found")
    }

    private fun credentials(user: String, requested: String): Pair<Int, Any> {
        if (requested.isNotEmpty() && requested !in countries) return 400 to error("Unknown country $requested")
        val country = requested.ifEmpty { countries.first() }
        val now = System.currentTimeMillis()
        val server = CredentialsServer(LOOPBACK.hostAddress!!, vpn.localPort, "vpn.$country", country)
        return 200 to PartnerApiCredentials(
            "tcp", user, UUID.randomUUID().toString(), "", server.ip, "", "", now, now + CREDENTIALS_TTL_MS,
            "", country, "", listOf(server), "", "config-$country", ""
        )
    }

    private fun serve(socket: Socket) {
        connections.add(socket)
        Thread {
            try {
                val reader = socket.getInputStream().bufferedReader()
                val user = reader.readLine() ?: return@Thread
                val counter = traffic.getOrPut(user) { AtomicLong() }
                counter.addAndGet(user.length + 1L)
                socket.getOutputStream().write("OK\n".toByteArray())
                counter.addAndGet(3)
                while (true) counter.addAndGet((reader.readLine() ?: break).length + 1L)
            } catch (ignored: IOException) {
            } finally {
                socket.close()
            }
        }.apply { isDaemon = true }.start()
    }

    private fun error(message: String) = mapOf("error" to message)

    companion object {
        private val LOOPBACK: InetAddress = InetAddress.getLoopbackAddress()
        private const val CREDENTIALS_TTL_MS = 3_600_000L
    }
}
