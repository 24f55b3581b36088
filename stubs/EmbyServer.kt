// Stand-in for the Emby server, which cannot be had here. It does the real work of only what the
// app calls: it streams media files from a folder (with Range requests) and takes the playback
// reports that NativePlayerActivity posts, checking their token, keeping each device's
// now-playing state and the reports in the order they came. Loopback only.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class EmbyServer(private val mediaDir: File, val token: String, port: Int = 0) {

    /** One playback report as it came: its path, the device that sent it and its JSON body. */
    data class Report(val path: String, val deviceId: String?, val body: JSONObject)

    /** What a device is playing now. */
    data class NowPlaying(val itemId: String, val positionTicks: Long, val isPaused: Boolean)

    val reports = CopyOnWriteArrayList<Report>()
    val nowPlaying = ConcurrentHashMap<String, NowPlaying>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Waits up to 5 s until [count] reports have come, and returns them all. */
    fun awaitReports(count: Int): List<Report> {
        val deadline = System.currentTimeMillis() + 5_000
        while (reports.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return reports.toList()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "POST" && REPORT_PATHS.any { path.endsWith(it) } -> report(exchange, path)
            exchange.requestMethod == "GET" -> media(exchange, path)
            else -> exchange.sendResponseHeaders(404, -1)
        }
    }

    private fun report(exchange: HttpExchange, path: String) {
        val headers = exchange.requestHeaders
        val sent = headers.getFirst("X-Emby-Token")
            ?: headers.getFirst("Authorization")?.let { TOKEN.find(it)?.groupValues?.get(1) }
        if (sent != token) return exchange.sendResponseHeaders(401, -1)
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val itemId = body.optString("ItemId")
        if (itemId.isEmpty()) return exchange.sendResponseHeaders(400, -1)
        val deviceId = headers.getFirst("X-Emby-Authorization")?.let { DEVICE_ID.find(it)?.groupValues?.get(1) }
        reports.add(Report(path, deviceId, body))
        if (deviceId != null) {
            if (path.endsWith("/Stopped")) nowPlaying.remove(deviceId)
            else nowPlaying[deviceId] = NowPlaying(itemId, body.optLong("PositionTicks"), body.optBoolean("IsPaused"))
        }
        exchange.sendResponseHeaders(204, -1)
    }

    private fun media(exchange: HttpExchange, path: String) {
        val file = File(mediaDir, path.removePrefix("/"))
        if (path.contains("..") || !file.isFile) return exchange.sendResponseHeaders(404, -1)
        val length = file.length()
        val range = exchange.requestHeaders.getFirst("Range")?.let { RANGE.find(it) }
        val start = range?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        val end = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(length - 1) ?: (length - 1)
        if (start >= length) {
            exchange.responseHeaders.add("Content-Range", "bytes */$length")
            return exchange.sendResponseHeaders(416, -1)
        }
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        exchange.responseHeaders.add("Content-Type", "video/mp4")
        if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/$length")
        val count = end - start + 1
        exchange.sendResponseHeaders(if (range != null) 206 else 200, count)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(start)
            val buffer = ByteArray(16 * 1024)
            var left = count
            while (left > 0) {
                val read = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (read < 0) break
                exchange.responseBody.write(buffer, 0, read)
                left -= read
            }
        }
    }

    private companion object {
        val REPORT_PATHS = listOf("/emby/Sessions/Playing", "/emby/Sessions/Playing/Progress", "/emby/Sessions/Playing/Stopped")
        val TOKEN = Regex("""MediaBrowser\s+Token="([^"]*)"""")
        val DEVICE_ID = Regex("""DeviceId="([^"]*)"""")
        val RANGE = Regex("""bytes=(\d*)-(\d*)""")
    }
}
