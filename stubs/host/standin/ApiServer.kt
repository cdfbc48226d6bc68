package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the app's API server ("https://api.example", which can't be had here), on this machine only:
 * the endpoints of api/service/I*Service and the tracker's events. Every request is logged with its headers.
 * Sign-in is a sign-in service, so /accounts/ is plain: a new token for each request, or, told to refuse, an
 * error body in ServiceError's shape.
 */
class ApiServer(private val port: Int = 0) {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    val requests = CopyOnWriteArrayList<Request>()
    var refuseSignIn = System.getProperty("zongzi.api.refuseSignIn") == "true"
    val configs = mutableMapOf<String, Any>("app.dictation.enable" to (System.getProperty("zongzi.api.dictation") != "false"))
    var log = true

    private val gson = Gson()
    private lateinit var server: HttpServer

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): ApiServer {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val headers = exchange.requestHeaders.entries.associate { it.key to it.value.joinToString(",") }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = Request(exchange.requestMethod, exchange.requestURI.path, headers, body)
        requests += request
        if (log) println("[api] ${request.method} ${request.path} ${headers.filterKeys { it.startsWith("X-butter", true) || it.equals("Authorization", true) }}${if (body.isNotEmpty()) " $body" else ""}")
        val (status, answer) = when {
            request.method == "POST" && request.path == "/accounts/" -> signIn()
            request.method == "GET" && request.path == "/bread/configs" -> 200 to gson.toJson(configs)
            request.method == "POST" -> 200 to "{}"
            else -> 404 to error("not_found", "No such endpoint: ${request.path}")
        }
        val bytes = answer.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun signIn(): Pair<Int, String> {
        if (refuseSignIn) return 403 to error("sign_in_refused", "Sign-in is refused")
        val uid = UUID.randomUUID().toString()
        return 200 to gson.toJson(mapOf("identification" to "anonymous", "status" to "active",
                "token" to UUID.randomUUID().toString().replace("-", ""), "uid" to uid))
    }

    private fun error(type: String, message: String): String = JsonObject().apply {
        addProperty("message", message)
        addProperty("userTitle", "Error")
        addProperty("userMessage", message)
        addProperty("type", type)
    }.toString()
}
