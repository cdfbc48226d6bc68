package standin

import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Stand-in for Alibaba Cloud OSS (the app's audio upload, which can't be had here), on this machine only: the
 * calls oss-android-sdk 2.9.5 makes in a multipart upload — initiate (POST /<key>?uploads), upload part
 * (PUT /<key>?partNumber=N&uploadId=…), complete (POST /<key>?uploadId=…), abort (DELETE /<key>?uploadId=…) —
 * and GET /<key>. The object is stored (its parts joined) and answered at its location; every request is logged.
 * Credentials are not checked. Pointed at by the setting zongzi.oss.endpoint; its address is "localhost", a custom
 * domain to the SDK, so the object key is the whole path.
 * Plain HTTP/1.1 on a socket, one request a connection: the SDK looks response headers up by their exact names
 * ("Content-Type", "ETag") or in lower case, and com.sun.net.httpserver sends them as "Content-type", "Etag".
 */
class OssServer(private val port: Int = 0) {
    class Request(val method: String, val path: String, val query: String, val headers: Map<String, String>, val size: Int)

    private class Upload(val path: String) {
        val parts = ConcurrentHashMap<Int, ByteArray>()
    }

    /** The one bucket it serves, the app's (a custom domain's requests don't name it). */
    val bucket = "bread-voice"
    val requests = CopyOnWriteArrayList<Request>()
    /** The stored objects by path. */
    val objects = ConcurrentHashMap<String, ByteArray>()
    var log = true

    private val uploads = ConcurrentHashMap<String, Upload>()
    private lateinit var server: ServerSocket

    val url: String get() = "http://localhost:${server.localPort}"

    fun start(): OssServer {
        server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)) }
        thread(isDaemon = true, name = "oss-standin") {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
        return this
    }

    fun stop() = server.close()

    /** The object stored at this location (as complete answers it), or null. */
    fun find(location: String): ByteArray? =
            if (location.startsWith("$url/")) objects[location.removePrefix(url)] else null

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream().buffered())
        val head = generateSequence { readLine(input) }.takeWhile { it.isNotEmpty() }.toList()
        if (head.isEmpty()) return
        val target = head[0].split(' ')[1]
        val headers = head.drop(1).associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() }
        val length = headers.entries.firstOrNull { it.key.equals("Content-Length", true) }?.value?.toInt()
        val body = if (length == null && headers.any { it.key.equals("Transfer-Encoding", true) && it.value == "chunked" }) {
            generateSequence { readLine(input)?.substringBefore(';')?.trim()?.toInt(16)?.takeIf { it > 0 } }
                    .map { ByteArray(it).also { chunk -> input.readFully(chunk); readLine(input) } }
                    .fold(ByteArray(0)) { all, chunk -> all + chunk }.also { readLine(input) }
        } else {
            ByteArray(length ?: 0).also { input.readFully(it) }
        }
        handle(Request(head[0].substringBefore(' '), target.substringBefore('?'), target.substringAfter('?', ""), headers, body.size),
                body, socket.getOutputStream())
    }

    private fun handle(request: Request, body: ByteArray, out: OutputStream) {
        val path = request.path
        val query = request.query
        val params = query.split('&').filter { it.isNotEmpty() }.associate { it.substringBefore('=') to it.substringAfter('=', "") }
        requests += request
        if (log) println("[oss] ${request.method} $path${if (query.isNotEmpty()) "?$query" else ""} ${request.headers.filterKeys { it.equals("Authorization", true) || it.startsWith("x-oss", true) }} ${body.size} bytes")
        val upload = params["uploadId"]?.let { uploads[it] }
        when {
            request.method == "POST" && "uploads" in params -> {
                val uploadId = UUID.randomUUID().toString().replace("-", "").uppercase()
                uploads[uploadId] = Upload(path)
                xml(out, 200, "InitiateMultipartUploadResult", "Bucket" to bucket, "Key" to path.removePrefix("/"), "UploadId" to uploadId)
            }
            params["uploadId"] != null && (upload == null || upload.path != path) ->
                xml(out, 404, "Error", "Code" to "NoSuchUpload", "Message" to "The specified upload does not exist.")
            request.method == "PUT" && upload != null -> {
                upload.parts[params["partNumber"]!!.toInt()] = body
                answer(out, 200, ByteArray(0), "ETag" to "\"${md5(body)}\"")
            }
            request.method == "POST" && upload != null -> {
                val numbers = Regex("<PartNumber>(\\d+)</PartNumber>").findAll(String(body)).map { it.groupValues[1].toInt() }.toList()
                if (numbers.isEmpty() || numbers.any { !upload.parts.containsKey(it) }) {
                    xml(out, 400, "Error", "Code" to "InvalidPart", "Message" to "One or more of the specified parts could not be found.")
                } else {
                    val parts = numbers.map { upload.parts.getValue(it) }
                    objects[path] = parts.fold(ByteArray(0)) { all, part -> all + part }
                    uploads.remove(params["uploadId"])
                    val etag = md5(parts.joinToString("") { md5(it) }.toByteArray()) + "-${parts.size}"
                    xml(out, 200, "CompleteMultipartUploadResult", "Location" to "$url$path", "Bucket" to bucket,
                            "Key" to path.removePrefix("/"), "ETag" to "\"$etag\"")
                }
            }
            request.method == "DELETE" && upload != null -> {
                uploads.remove(params["uploadId"])
                answer(out, 204, ByteArray(0))
            }
            request.method == "GET" && objects[path] != null -> answer(out, 200, objects.getValue(path))
            else -> xml(out, 404, "Error", "Code" to "NoSuchKey", "Message" to "The specified key does not exist.")
        }
    }

    private fun xml(out: OutputStream, status: Int, root: String, vararg fields: Pair<String, String>) {
        val elements = fields.joinToString("") { (name, value) -> "<$name>${value.replace("&", "&amp;").replace("<", "&lt;")}</$name>" }
        answer(out, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<$root>$elements</$root>".toByteArray(),
                "Content-Type" to "application/xml")
    }

    private fun answer(out: OutputStream, status: Int, bytes: ByteArray, vararg headers: Pair<String, String>) {
        val reason = mapOf(200 to "OK", 204 to "No Content", 400 to "Bad Request", 404 to "Not Found").getValue(status)
        val head = listOf(*headers, "x-oss-request-id" to UUID.randomUUID().toString(),
                "Content-Length" to bytes.size.toString(), "Connection" to "close")
        out.write(("HTTP/1.1 $status $reason\r\n" + head.joinToString("") { "${it.first}: ${it.second}\r\n" } + "\r\n").toByteArray(Charsets.ISO_8859_1))
        out.write(bytes)
        out.flush()
    }

    private fun readLine(input: DataInputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) return if (line.isEmpty()) null else line.toString()
            if (c == '\n'.code) return line.toString().removeSuffix("\r")
            line.append(c.toChar())
        }
    }

    private fun md5(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }
}
