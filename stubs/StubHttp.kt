/*
 * Runs small HTTP handlers on the JDK's HttpServer at a free local port. StubCall reads the
 * request body once when it is built and parses it as JSON only on first use, so a body that is
 * not a JSON object turns into an empty object. StubHttp.serve wraps each handler so that a thrown
 * error becomes a 500 reply carrying its message, and the exchange is closed in every case.
 */
package com.torvotra.instantprint.stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import javax.imageio.ImageIO

/**
 * Shared plumbing of the stand-in servers (not part of the app): one request on the JDK's HttpServer, JSON in and
 * out with Gson, and a small PNG drawer for the images the stand-ins make (captcha, poster, QR placeholder).
 */
class StubCall(val ex: HttpExchange, val path: String) {
    val method: String = ex.requestMethod
    val body: ByteArray = ex.requestBody.readBytes()
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }
    }
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)

    fun str(key: String): String? = json.get(key)?.takeIf { !it.isJsonNull }?.asString
    fun int(key: String): Int? = json.get(key)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }
    fun longs(key: String): List<Long> = json.getAsJsonArray(key)?.map { it.asLong } ?: emptyList()
    fun objects(key: String): List<JsonObject> = json.getAsJsonArray(key)?.map { it.asJsonObject } ?: emptyList()
}

fun JsonObject.s(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString
fun JsonObject.i(key: String): Int? = get(key)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asInt }.getOrNull() }
fun JsonObject.l(key: String): Long? = get(key)?.takeIf { !it.isJsonNull }?.let { runCatching { it.asLong }.getOrNull() }

object StubHttp {
    val gson = Gson()

    /** Starts [handler] on 127.0.0.1 at a free port; returns the server. */
    fun serve(name: String, handler: (HttpExchange) -> Unit): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            try {
                handler(ex)
            } catch (t: Throwable) {
                System.err.println("[$name] ${ex.requestMethod} ${ex.requestURI}: $t")
                runCatching { send(ex, 500, "text/plain", (t.message ?: t.toString()).toByteArray()) }
            } finally {
                ex.close()
            }
        }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, name).apply { isDaemon = true } }
        server.start()
        return server
    }

    fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray, headers: Map<String, String> = emptyMap()) {
        ex.responseHeaders.set("Content-Type", type)
        headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        if (ex.requestMethod == "HEAD" || status == 204) {
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        }
    }

    fun sendJson(ex: HttpExchange, status: Int, value: Any?) =
        send(ex, status, "application/json; charset=utf-8", gson.toJson(value).toByteArray(Charsets.UTF_8))

    fun tree(value: Any?): JsonElement = gson.toJsonTree(value)

    /** A PNG of [w]×[h] with [lines] of text drawn on it. */
    fun png(w: Int, h: Int, background: Color, vararg lines: String): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = background
        g.fillRect(0, 0, w, h)
        g.color = Color.BLACK
        runCatching { // a machine without fonts gets the plain image
            g.font = Font(Font.SANS_SERIF, Font.BOLD, (h / (lines.size + 1)).coerceIn(10, 48))
            lines.forEachIndexed { n, text -> g.drawString(text, 8, (n + 1) * h / (lines.size + 1) + g.font.size / 3) }
        }
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
