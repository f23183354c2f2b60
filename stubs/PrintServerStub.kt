package com.torvotra.instantprint.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

/**
 * Stand-in for the PC print server on the LAN (not part of the app): the endpoints of the app's ApiService
 * (`NetworkClient.getApiService(serverUrl)`) and `/deviceinfo`, `/api/print/preview/{i}`, on 127.0.0.1 at a free
 * port. It keeps a list of photos (those uploaded through `uploadPhoto`, the phone's camera photos sent through
 * `upload`, counted as printed `count` times and taking the place of the photo named by `replaces`, plus the JPEG/PNG files of the folder named
 * by the system property `torvotra.printserver.dir`, if set), serves their previews (scaled down to maxSize bytes),
 * and records print, skip and recover commands, print settings (method, acknowledged with the phone's request id;
 * paper; the composition template of each orientation) and mode, the phone count and the device info. `/ping` answers
 * `pong`, as nearby discovery checks. It prints nothing; no member is signed in on this "PC".
 */
object PrintServerStub {
    private const val COMPUTER = "STAND-IN-PC"

    private class Photo(val filename: String, var bytes: ByteArray) {
        var original: ByteArray? = null
        var printed = 0
        var skipped = false
        var at = System.currentTimeMillis()
    }

    private val lock = Any()
    private val photos = mutableListOf<Photo>()
    private val methods = listOf(mapOf("key" to "nativePanel", "label" to "系统打印面板"), mapOf("key" to "direct", "label" to "直接打印"))
    private val settings = linkedMapOf<String, Any?>(
        "printMethod" to "nativePanel", "printMethods" to methods,
        "paperSize" to "6寸", "paperSizes" to listOf("6寸", "5寸", "A4"), "template" to "", "templateId" to "",
        "orientation" to "", "totalPrinted" to 0,
    )
    /** The PC's composition templates; a slot (landscape / portrait) holds the id of the template applied to it. */
    val templates = listOf(
        mapOf("key" to "frame-l", "id" to "frame-l", "name" to "白边横版", "orientation" to "landscape", "widthMM" to 152, "heightMM" to 102, "thumb" to ""),
        mapOf("key" to "frame-p", "id" to "frame-p", "name" to "白边竖版", "orientation" to "portrait", "widthMM" to 102, "heightMM" to 152, "thumb" to ""),
    )
    private val templateSlots = linkedMapOf<String, String>()
    private var quiet = false
    private var version = 1
    private var phoneCount = 0
    private val devices = mutableListOf<String>()

    lateinit var base: String
        private set

    fun start(): String {
        System.getProperty("torvotra.printserver.dir")?.let { dir ->
            File(dir).listFiles { f -> f.extension.lowercase() in setOf("jpg", "jpeg", "png") }?.sortedBy { it.name }
                ?.forEach { photos += Photo(it.name, it.readBytes()) }
        }
        val server = StubHttp.serve("printserver-stub", ::handle)
        base = "http://127.0.0.1:${server.address.port}"
        return base
    }

    /** The print pool this PC syncs to the cloud: its version and photos (BackendStub's print-view). */
    fun pool(): Pair<Int, List<Map<String, Any?>>> = synchronized(lock) {
        version to photos.mapIndexed { i, p ->
            mapOf("filename" to p.filename, "code" to "", "bucket" to if (p.skipped) "skipped" else "output", "face_count" to 0,
                "mtime" to p.at / 1000, "shot_time" to p.at / 1000, "printed_count" to p.printed, "thumb_url" to "$base/api/print/preview/$i")
        }
    }

    /** A print pool command relayed by the cloud (print, skip, recover); false when the file is not in the pool. */
    fun command(action: String?, filename: String?, count: Int): Boolean = synchronized(lock) {
        val photo = photos.firstOrNull { it.filename == filename } ?: return false
        when (action) {
            "print" -> { photo.printed += count.coerceAtLeast(1); photo.skipped = false }
            "skip" -> photo.skipped = true
            "recover" -> { photo.printed += count.coerceAtLeast(1); photo.skipped = false } // recovered and printed count times
            else -> return false
        }
        photo.at = System.currentTimeMillis()
        version++
        true
    }

    private fun handle(ex: com.sun.net.httpserver.HttpExchange) {
        val call = StubCall(ex, ex.requestURI.path)
        val q = call.query
        val rawPreview = Regex("/api/print/preview/(\\d+)").matchEntire(call.path)
        if (rawPreview != null) {
            val photo = synchronized(lock) { photos.getOrNull(rawPreview.groupValues[1].toInt()) }
                ?: return StubHttp.send(ex, 404, "text/plain", "not found".toByteArray())
            return StubHttp.send(ex, 200, "image/jpeg", photo.bytes)
        }
        val reply: Any? = synchronized(lock) {
            fun find(): Photo? = q["filename"]?.let { n -> photos.firstOrNull { it.filename == n } }
                ?: q["index"]?.toIntOrNull()?.let { photos.getOrNull(it) }
            when (call.path.removePrefix("/")) {
                "ping" -> return StubHttp.send(ex, 200, "text/plain", "pong".toByteArray())
                "uploadPhoto", "upload" -> {
                    val (name, bytes) = BackendStub.multipartFile(call) ?: return StubHttp.sendJson(ex, 400, mapOf("success" to false, "message" to "no photo"))
                    photos.removeAll { it.filename == name || it.filename == q["replaces"] }
                    photos += Photo(name, bytes).apply { if (call.path == "/upload") printed = q["count"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1 }
                    version++
                    mapOf("success" to true, "filename" to name)
                }
                "replacePhoto" -> {
                    val photo = find() ?: return StubHttp.sendJson(ex, 404, mapOf("success" to false, "message" to "文件不存在"))
                    val (_, bytes) = BackendStub.multipartFile(call) ?: return StubHttp.sendJson(ex, 400, mapOf("success" to false, "message" to "no photo"))
                    if (photo.original == null) photo.original = photo.bytes
                    photo.bytes = bytes
                    version++
                    mapOf("success" to true)
                }
                "restorePhoto" -> {
                    val photo = find() ?: return StubHttp.sendJson(ex, 404, mapOf("success" to false, "message" to "文件不存在"))
                    photo.original?.let { photo.bytes = it }
                    photo.original = null
                    version++
                    mapOf("success" to true)
                }
                "list" -> photos.map { mapOf("filename" to it.filename, "status" to status(it), "faceCount" to 0, "code" to "") }
                "printPreview", "previewByFilename" -> {
                    val photo = find() ?: return StubHttp.sendJson(ex, 404, mapOf("code" to "NOT_FOUND"))
                    val image = scaled(photo.bytes, q["maxSize"]?.toIntOrNull() ?: 524288)
                    mapOf("image" to "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(image), "fileName" to photo.filename,
                        "printedCount" to photo.printed, "fileSize" to photo.bytes.size, "previewSize" to image.size, "faceCount" to 0,
                        "bodyCount" to 0, "index" to photos.indexOf(photo), "total" to photos.size, "version" to version, "code" to "")
                }
                "disconnect" -> mapOf("success" to true)
                "phoneCount" -> { phoneCount = q["count"]?.toIntOrNull() ?: phoneCount; mapOf("success" to true, "count" to phoneCount) }
                "memberStatus" -> mapOf("canUseFeatures" to false, "isExpired" to false, "membershipType" to "未登录")
                "printSettings" -> {
                    mapOf("paperSize" to "paperSize", "template" to "template", "templateId" to "templateId",
                        "orientation" to "orientation").forEach { (param, key) -> q[param]?.let { settings[key] = it } }
                    // a method this PC does not offer is refused; the ack echoes the phone's request id
                    val method = q["method"]
                    val accepted = methods.any { it["key"] == method }
                    if (accepted) settings["printMethod"] = method
                    val slot = q["orientation"]
                    if (slot != null && templates.any { it["id"] == q["templateId"] }) templateSlots[slot] = q["templateId"]!!
                    if (q.keys.any { it != "req" }) version++
                    settings + mapOf("success" to true, "templateSlots" to templateSlots.toMap(), "templates" to templates.map { t ->
                        val slots = templateSlots.filterValues { it == t["id"] }.keys
                        t + ("appliedAs" to if (slots.size > 1) "both" else slots.firstOrNull().orEmpty())
                    }) + if (method != null) mapOf("ack" to mapOf("requestId" to q["req"], "applied" to settings["printMethod"], "accepted" to accepted)) else emptyMap()
                }
                "printMode" -> {
                    q["quiet"]?.let { quiet = it.toBoolean() }
                    mapOf("success" to true, "quiet" to quiet)
                }
                "print" -> {
                    val photo = find() ?: return StubHttp.sendJson(ex, 404, mapOf("success" to false, "message" to "文件不存在"))
                    photo.printed += q["count"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
                    photo.skipped = false
                    photo.at = System.currentTimeMillis()
                    settings["totalPrinted"] = photos.sumOf { it.printed }
                    version++
                    mapOf("success" to true, "message" to "已加入打印队列", "version" to version)
                }
                "skip" -> {
                    val photo = find() ?: return StubHttp.sendJson(ex, 404, mapOf("success" to false, "message" to "文件不存在"))
                    photo.skipped = true
                    photo.at = System.currentTimeMillis()
                    version++
                    mapOf("success" to true, "message" to "已跳过", "version" to version)
                }
                "skippedFiles" -> mapOf("files" to photos.filter { it.skipped }.map {
                    mapOf("filename" to it.filename, "size" to it.bytes.size, "date" to it.at / 1000.0, "code" to "")
                })
                "skippedRecover" -> {
                    val photo = find() ?: return StubHttp.sendJson(ex, 404, mapOf("success" to false, "message" to "文件不存在"))
                    photo.skipped = false
                    q["count"]?.toIntOrNull()?.let { photo.printed += it }
                    version++
                    mapOf("success" to true)
                }
                "total" -> mapOf("total" to photos.size, "version" to version, "checksum" to photos.joinToString(",") { it.filename }.hashCode().toString(16),
                    "computerName" to COMPUTER)
                "operated" -> photos.filter { it.printed > 0 || it.skipped }.map {
                    mapOf("fileName" to it.filename, "printedCount" to it.printed, "timestamp" to it.at, "skipped" to it.skipped, "code" to "")
                }
                "sync" -> mapOf("success" to true, "total" to photos.size, "version" to version)
                "deviceinfo" -> { devices += String(call.body, Charsets.UTF_8); mapOf("success" to true) }
                else -> return StubHttp.sendJson(ex, 404, mapOf("success" to false, "message" to "not found"))
            }
        }
        StubHttp.sendJson(ex, 200, reply)
    }

    private fun status(p: Photo) = when {
        p.skipped -> "skipped"
        p.printed > 0 -> "printed"
        else -> "pending"
    }

    /** The photo as JPEG, halved until it fits in [maxSize] bytes (or is tiny); bytes that are no image pass as they are. */
    private fun scaled(bytes: ByteArray, maxSize: Int): ByteArray {
        if (bytes.size <= maxSize) return bytes
        val img = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull() ?: return bytes
        var w = img.width
        while (true) {
            val h = (img.height.toLong() * w / img.width).toInt().coerceAtLeast(1)
            val rgb = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            rgb.createGraphics().apply { drawImage(img, 0, 0, w, h, null); dispose() }
            val out = ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()
            if (out.size <= maxSize || w < 64) return out
            w /= 2
        }
    }
}
