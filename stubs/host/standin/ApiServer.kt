package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the app's API server ("https://api.example", which can't be had here), on this machine only:
 * the endpoints of api/service/I*Service and the tracker's events. Every request is logged with its headers.
 * Sign-in is a sign-in service, so /accounts/ is plain: a new token for each request, or, told to refuse, an
 * error body in ServiceError's shape. /storage/oss/sts-token gives short-lived credentials of its own making for the
 * OSS stand-in. Speech recognition is a plain stand-in: a dictation task reads the uploaded object from the OSS
 * stand-in, answers "running" for [runningPolls] polls, then "success" with sentences of its own making laid over
 * the task's duration, or "error" for an object it can't find or while told to fail.
 */
class ApiServer(private val port: Int = 0, private val oss: OssServer? = null) {
    class Request(val method: String, val path: String, val headers: Map<String, String>, val body: String)
    private class Task(val id: String, val key: String, val url: String, val duration: Long, val sn: Int, val audio: ByteArray?) {
        var polls = 0
    }

    val requests = CopyOnWriteArrayList<Request>()
    var refuseSignIn = System.getProperty("zongzi.api.refuseSignIn") == "true"
    val configs = mutableMapOf<String, Any>("app.dictation.enable" to (System.getProperty("zongzi.api.dictation") != "false"))
    var failDictation = System.getProperty("zongzi.api.failDictation") == "true"
    var runningPolls = 1
    var log = true

    private val gson = Gson()
    private val tasks = ConcurrentHashMap<String, Task>()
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
            request.method == "GET" && request.path == "/storage/oss/sts-token" -> 200 to stsToken()
            request.method == "POST" && request.path == "/bread/dictation/tasks" -> addTask(body)
            request.method == "GET" && request.path.startsWith("/bread/dictation/tasks/") -> queryTask(request.path.substringAfterLast('/'))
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

    private fun stsToken(): String = gson.toJson(mapOf("accessKeyId" to "STS.${UUID.randomUUID().toString().replace("-", "")}",
            "accessKeySecret" to UUID.randomUUID().toString().replace("-", ""),
            "expiration" to System.currentTimeMillis() / 1000 + 900, "securityToken" to UUID.randomUUID().toString()))

    private fun addTask(body: String): Pair<Int, String> {
        val newTask = gson.fromJson(body, JsonObject::class.java)
        val url = newTask.get("url")?.asString ?: ""
        val task = Task(UUID.randomUUID().toString(), newTask.get("key")?.asString ?: "", url,
                newTask.get("duration")?.asLong ?: 0, tasks.size + 1, oss?.find(url))
        tasks[task.id] = task
        return 200 to sentenceSet(task, "running")
    }

    private fun queryTask(id: String): Pair<Int, String> {
        val task = tasks[id] ?: return 404 to error("not_found", "No such task: $id")
        task.polls++
        return 200 to when {
            task.polls <= runningPolls -> sentenceSet(task, "running")
            failDictation || task.audio == null -> sentenceSet(task, "error")
            else -> sentenceSet(task, "success", sentences(task.duration))
        }
    }

    /** "Sentence N" every 3 s of the duration, 2.5 s long, each of two words and a full stop, times in ms. */
    private fun sentences(duration: Long) = generateSequence(0L) { it + 3000 }.takeWhile { it + 1000 <= duration }
            .mapIndexed { i, begin ->
                val end = minOf(begin + 2500, duration)
                val middle = begin + (end - begin) * 2 / 3
                mapOf("begin" to begin, "end" to end, "content" to "Sentence ${i + 1}", "words" to listOf(
                        mapOf("begin" to begin, "end" to middle, "content" to "Sentence ", "type" to "word"),
                        mapOf("begin" to middle, "end" to end, "content" to "${i + 1}", "type" to "word"),
                        mapOf("begin" to end, "end" to end, "content" to ".", "type" to "punctuation")))
            }.toList()

    private fun sentenceSet(task: Task, status: String, sentences: List<Any> = emptyList()): String =
            gson.toJson(mapOf("id" to task.id, "key" to task.key, "sentence" to sentences, "sn" to task.sn.toString(), "status" to status))

    private fun error(type: String, message: String): String = JsonObject().apply {
        addProperty("message", message)
        addProperty("userTitle", "Error")
        addProperty("userMessage", message)
        addProperty("type", type)
    }.toString()
}
