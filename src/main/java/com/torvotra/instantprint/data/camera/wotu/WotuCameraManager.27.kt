package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.RetrieveObjectInfoAction
import com.torvotra.instantprint.data.camera.core.UsbIoResultEnum
import com.torvotra.instantprint.data.model.CameraPhoto
import java.util.concurrent.ConcurrentHashMap

class WotuCameraManager(

    private val context: Context,

) : CameraManager, CameraBrowseCapability, CameraLiveViewCapability, CameraPhotoCallbackHost, CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

    /**
     * Companion state is shared by every instance of this manager, not kept per connection.
     */
    private companion object {
        // Retry delays for opening a session in compatible mode.
        val COMPATIBLE_SESSION_BACKOFF_MS = longArrayOf(0L, 450L, 900L, 1300L)

        // Retry delays for probing a Canon body.
        val CANON_PROBE_BACKOFF_MS = longArrayOf(0L, 450L, 900L, 1300L)

        // Object handles still pending on a Panasonic body, scoped to one owner.
        private val PANASONIC_PENDING_HANDLES = mutableSetOf<Int>()

        // Count of consecutive write-timeout rounds on a Panasonic body.
        @Volatile private var PANASONIC_WRITE_TIMEOUT_ROUNDS = 0

        /**
         * Returns the count including this round, so the first call yields 1.
         */
        fun panasonicNoteWriteTimeoutRound(): Int =
            ++PANASONIC_WRITE_TIMEOUT_ROUNDS

        fun panasonicResetWriteTimeoutRounds() {
            PANASONIC_WRITE_TIMEOUT_ROUNDS = 0
        }

        fun panasonicWriteTimeoutRounds(): Int = PANASONIC_WRITE_TIMEOUT_ROUNDS

        // Returns the shared pending-handle set for [owner]. The set is cleared when a known
        // owner differs from the previous one; the "unknown" owner gets the set as it is and
        // does not change the current owner.
        fun panasonicPendingHandlesFor(owner: String): MutableSet<Int> {
            // "unknown" neither clears the set nor replaces the owner, so pending handles survive
            // calls that cannot name an owner.
            if (owner == "unknown") {
                return PANASONIC_PENDING_HANDLES
            }
            val prev = PANASONIC_PENDING_OWNER
            // The first known owner (prev null) keeps whatever is already in the set. Clearing
            // empties the same object earlier callers hold.
            if (prev != null && owner != prev) PANASONIC_PENDING_HANDLES.clear()
            PANASONIC_PENDING_OWNER = owner
            return PANASONIC_PENDING_HANDLES
        }

        @Volatile private var PANASONIC_PENDING_OWNER: String? = null
    }

    private var connectedCamera: DiscoveredCamera? = null

    /** Photo id → PTP object handle. */
    private val handleById = ConcurrentHashMap<String, Int>()

    /** Fetch ObjectInfo for [handle]; null when the camera returned none. */
    private suspend fun getObjectInfo(executor: PtpCommandExecutor, handle: Int): ObjInfo? =
        getObjectInfoWithIo(executor, handle).first

    private suspend fun getObjectInfoWithIo(
        executor: PtpCommandExecutor,
        handle: Int,
    ): Pair<ObjInfo?, UsbIoResultEnum> {
        val action = RetrieveObjectInfoAction(handle)
        val res = action.execute(actionCtx(executor))
        // With no parsed info the I/O result is still returned, so callers can tell a failed
        // transfer from an empty answer.
        val info = action.lastInfo ?: return null to res.io
        // When the parsed filename is blank, read it from the raw dataset; a JPEG object
        // (format 0x3801) with no name at all gets a handle-based placeholder.
        val name = info.filename.ifBlank { parseFilename(res.data) }
            .ifBlank { if (info.format == 0x3801) "CAM_$handle.jpg" else "" }
        return ObjInfo(name, info.size, info.format, info.captureDate, info.protection != 0) to res.io
    }

    /** Read the filename from a raw ObjectInfo dataset. The length-prefixed string is tried at
     * offsets 52 and 50, each as UTF-16 and then as single-byte text; the first non-blank
     * result wins. Returns "" when nothing parses. */
    private fun parseFilename(info: ByteArray): String {
        // In a standard PTP ObjectInfo dataset the fixed fields take 52 bytes, so the filename
        // count sits at 52. Offset 50 is tried second.
        for ((countOff, charsOff) in listOf(52 to 53, 50 to 51)) {
            for (utf16 in listOf(true, false)) {
                val s = readAt(info, countOff, charsOff, utf16)
                if (s.isNotBlank()) return s
            }
        }
        return ""
    }

    @Suppress("ReturnCount")
    private fun readAt(info: ByteArray, countOff: Int, charsOff: Int, utf16: Boolean): String {
        // PTP strings begin with a one-byte character count. The count includes the terminating
        // zero, which the loop below stops on.
        if (info.size <= countOff) return ""
        val n = info[countOff].toInt() and 0xFF
        val w = if (utf16) 2 else 1
        // The whole string must fit in the buffer. For example, n = 5 in UTF-16 at offset 53 needs
        // bytes 53..62, so size must be at least 63.
        if (n == 0 || charsOff + n * w > info.size) return ""
        val sb = StringBuilder()
        for (i in 0 until n) {
            val c = if (utf16) {
                // UTF-16 characters are read little-endian, low byte first.
                val lo = info[charsOff + i * w].toInt() and 0xFF
                val hi = info[charsOff + i * w + 1].toInt() and 0xFF
                (hi shl 8) or lo
            } else {
                info[charsOff + i * w].toInt() and 0xFF
            }
            if (c == 0) break
            // Returning "" rather than a partial name lets parseFilename go on to the next offset
            // or encoding.
            if (c !in 0x20..0x7E) return "" // not printable ASCII → wrong offset/encoding
            sb.append(c.toChar())
        }
        return sb.toString()
    }

    // 0x3801 is the PTP EXIF/JPEG object format.
    private fun looksLikeJpeg(name: String, format: Int = 0x3801): Boolean =
        name.uppercase().endsWith(".JPG") ||
            name.uppercase().endsWith(".JPEG") ||
            format == 0x3801

    /**
     * Ids of the form "handle_42" carry the handle directly. Handle 0 counts as absent, and the id
     * map is consulted next.
     */
    private fun handleOf(photo: CameraPhoto): Int? =
        (photo.id.removePrefix("handle_").toIntOrNull()?.takeIf { it != 0 })
            ?: handleById[photo.id]?.takeIf { it != 0 }

    override fun toString(): String = "WotuCameraManager(${connectedCamera?.name ?: "disconnected"})"

    /** Subset of a PTP ObjectInfo. */
    @Suppress("ConstructorParameterNaming")
    private data class ObjInfo(
        val name: String,
        val size: Long,
        /** PTP object format code (0x3801 = JPEG). */
        val format: Int,
        /** PTP ObjectInfo capture date. */
        val captureDate: String = "",
        /** True when the object's protection status is non-zero. */
        val protected: Boolean = false,
    )
}
