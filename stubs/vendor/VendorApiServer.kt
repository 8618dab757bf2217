// Stand-in for the vendor's servers, which can't be had here: the device register endpoint
// (https://support.vendor.example/api/app_register_device.php) and the help-desk notification
// action endpoint (https://helpdesk.example/api/notification_action.php). One JDK HTTP server on
// loopback serves both; an https URLStreamHandlerFactory, installed once per JVM, sends requests
// for exactly those two hosts to it and leaves every other URL to the JDK.
package stubs.vendor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class VendorApiServer : AutoCloseable {

    /** Registered devices by NOON token, each with the form that registered it. */
    val devices = ConcurrentHashMap<String, Map<String, String>>()

    /** Recorded notification actions, as (ticket, action), in order. */
    val actions = CopyOnWriteArrayList<Pair<String, String>>()

    /** Every request that reached the server, whatever its answer. */
    val requests = AtomicInteger()

    private val tickets = ConcurrentHashMap.newKeySet<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        System.setProperty(PORT_PROPERTY, server.address.port.toString())
        installRouting
    }

    /** Opens a ticket on the help desk, so that its notification actions are accepted. */
    fun openTicket(ticket: String) {
        tickets.add(ticket)
    }

    /** The action URL that the help desk puts into a ticket notification's payload. */
    fun actionUrl(ticket: String, action: String): String =
        "https://$HELPDESK_HOST$ACTION_PATH?ticket=${enc(ticket)}&action=${enc(action)}"

    override fun close() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        requests.incrementAndGet()
        val query = parseForm(exchange.requestURI.rawQuery)
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /$REGISTER_HOST$REGISTER_PATH" -> register(exchange, query)
            "GET /$HELPDESK_HOST$ACTION_PATH" -> recordAction(exchange, query)
            else -> reply(exchange, 404, "error", "no such endpoint")
        }
    }

    private fun register(exchange: HttpExchange, query: Map<String, String>) {
        val form = parseForm(exchange.requestBody.bufferedReader().readText())
        if (query["t"].isNullOrEmpty()) return reply(exchange, 400, "error", "missing t in query")
        val missing = REGISTER_FIELDS.firstOrNull { form[it].isNullOrEmpty() }
        if (missing != null) return reply(exchange, 400, "error", "missing $missing")
        devices[form.getValue("token")] = form
        reply(exchange, 200, "ok")
    }

    private fun recordAction(exchange: HttpExchange, query: Map<String, String>) {
        val ticket = query["ticket"].orEmpty()
        val action = query["action"].orEmpty()
        if (ticket !in tickets) return reply(exchange, 404, "error", "unknown ticket")
        if (action !in ACTIONS) return reply(exchange, 400, "error", "unknown action")
        actions.add(ticket to action)
        reply(exchange, 200, "ok")
    }

    private fun reply(exchange: HttpExchange, code: Int, status: String, message: String? = null) {
        val body = if (message == null) "{\"status\":\"$status\"}"
        else "{\"status\":\"$status\",\"message\":\"$message\"}"
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parseForm(raw: String?): Map<String, String> =
        raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate { pair ->
            val (key, value) = (pair.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun enc(value: String) = URLEncoder.encode(value, "UTF-8")

    /** Sends https requests for the two vendor hosts to the server whose port is set last. */
    private object Routing : URLStreamHandlerFactory {
        // Made before the factory is installed, so it keeps the JDK's own https handler.
        private val jdkHttps = URL("https://localhost/")

        override fun createURLStreamHandler(protocol: String): URLStreamHandler? =
            if (protocol != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL): URLConnection =
                    if (u.host == REGISTER_HOST || u.host == HELPDESK_HOST) {
                        val port = System.getProperty(PORT_PROPERTY).toInt()
                        URL("http", InetAddress.getLoopbackAddress().hostAddress, port, "/${u.host}${u.file}")
                            .openConnection()
                    } else {
                        URL(jdkHttps, u.toString()).openConnection()
                    }
            }
    }

    companion object {
        const val REGISTER_HOST = "support.vendor.example"
        const val HELPDESK_HOST = "helpdesk.example"
        private const val REGISTER_PATH = "/api/app_register_device.php"
        private const val ACTION_PATH = "/api/notification_action.php"
        private const val PORT_PROPERTY = "vendor.api.stub.port"
        private val REGISTER_FIELDS =
            listOf("t", "token", "device_token", "platform", "device_name", "app_version")
        private val ACTIONS = setOf("problem_solved", "still_problem", "acknowledge")

        private val installRouting: Unit by lazy {
            try {
                URL.setURLStreamHandlerFactory(Routing)
            } catch (alreadySet: Error) {
                // Another class loader's copy installed it; it routes by the same port property.
            }
        }
    }
}
