package com.torvotra.instantprint.stubs.camera

import android.content.Context
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a camera on USB (a device; not part of the app). A plain PTP still-image device behind
 * Robolectric's ShadowUsbManager and ShadowUsbDeviceConnection: it presents itself as a FUJIFILM body
 * (vendor 0x04CB, interface class 6 with bulk-in, bulk-out and interrupt endpoints), answers the PTP
 * operations the PTP route sends (device info, open/close session, storage ids, object handles, object
 * info, object, thumbnail, InitiateCapture) from JPEG files that a test hands to [shoot], and reports each new photo with
 * an ObjectAdded (0x4002) event on its interrupt endpoint, as a camera does. Attached with `canon = true` it presents
 * itself as a Canon EOS (vendor 0x04A9) instead and also takes the EOS remote-mode, event and view-finder operations,
 * serving [viewFinderFrame] as its live view, and the EOS focus (DoAf, then its FocusFound property) and shutter
 * (RemoteReleaseOn/Off, RemoteRelease) operations; the Canon reports each new photo with an ObjectAddedEx (0xC181)
 * record in its next GetEvent instead of an interrupt event. Other operations get OperationNotSupported. Tests install it with `@Config(shadows = [ShadowStandInUsbConnection::class])`.
 */
object PtpCameraStandIn {
    const val VENDOR_FUJIFILM = 0x04CB
    const val VENDOR_CANON = 0x04A9
    const val STORAGE_ID = 0x00010001
    const val EP_BULK_IN = 0x81
    const val EP_BULK_OUT = 0x02
    const val EP_INTERRUPT = 0x83

    private val objects = LinkedHashMap<Int, Pair<String, ByteArray>>()
    private var nextHandle = 1
    // Fresh queues on every attach: a reader still waiting from an earlier connection keeps the old ones.
    @Volatile private var bulkIn = LinkedBlockingDeque<ByteArray>()
    @Volatile private var interrupt = LinkedBlockingDeque<ByteArray>()
    private var pendingOut = ByteArray(0)
    /** The Canon's event records not yet fetched by a GetEvent (0x9116). */
    private var eosEvents = ByteArray(0)
    private var focused = false

    /** Plugs the camera in: registers it with UsbManager, permission granted. */
    fun attach(context: Context, canon: Boolean = false): UsbDevice {
        synchronized(this) {
            this.canon = canon
            objects.clear(); nextHandle = 1; pendingOut = ByteArray(0); nextRemoteShot = null; eosEvents = ByteArray(0); focused = false
            bulkIn = LinkedBlockingDeque(); interrupt = LinkedBlockingDeque()
        }
        val intf = UsbInterface(0, 0, "PTP", UsbConstants.USB_CLASS_STILL_IMAGE, 1, 1)
        intf.setEndpoints(
            arrayOf(
                UsbEndpoint(EP_BULK_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                UsbEndpoint(EP_BULK_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                UsbEndpoint(EP_INTERRUPT, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8),
            )
        )
        val config = UsbConfiguration(1, "PTP", 0x80, 50).apply { setInterfaces(arrayOf(intf)) }
        val (vendor, product) = if (canon) VENDOR_CANON to 0x32F5 else VENDOR_FUJIFILM to 0x02E5
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", vendor, product, 0, 0, 0, maker, model, "1.00",
            arrayOf(config), "SN0001", false, false, false, false, false,
        ).build(android.hardware.usb.IUsbSerialReader.Default())
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        return device
    }

    private var canon = false
    /**
     * EOS remote mode, event mode, GetEvent, KeepDeviceOn, view finder on/off, GetViewFinderData, DoAf, release
     * on/off, RemoteRelease, and GetDevicePropValue (read for FocusFound, 0xD213): the Canon's alone.
     */
    private val CANON_OPERATIONS = intArrayOf(0x9114, 0x9115, 0x9116, 0x911D, 0x9151, 0x9152, 0x9153, 0x9154, 0x9128, 0x9129, 0x910F, 0x1015)
    private val maker get() = if (canon) "Canon" else "FUJIFILM"
    private val model get() = if (canon) "Canon EOS R6" else "X-T4"

    /** JPEG that the Canon view finder (GetViewFinderData, 0x9153) shows; none answers "not ready" (0xA102). */
    @Volatile var viewFinderFrame: ByteArray? = null

    /** JPEG the next InitiateCapture (0x100E) from the host, or on the Canon its full release, will store. */
    @Volatile var nextRemoteShot: Pair<String, ByteArray>? = null

    /** The shutter: stores a new JPEG on the card and raises ObjectAdded for it (on the Canon, an ObjectAddedEx record). */
    fun shoot(name: String, jpeg: ByteArray): Int {
        val handle = synchronized(this) {
            nextHandle++.also {
                objects[it] = name to jpeg
                if (canon) eosEvents += le32(18) + le32(0xC181) + le32(it) + le32(STORAGE_ID) + le16(0x3801)
            }
        }
        if (!canon) interrupt.add(container(4, 0x4002, 0, le32(handle)))
        return handle
    }

    internal fun write(endpoint: Int, data: ByteArray) {
        if (endpoint != EP_BULK_OUT) return
        synchronized(this) {
            pendingOut += data
            while (pendingOut.size >= 12) {
                val bb = ByteBuffer.wrap(pendingOut).order(ByteOrder.LITTLE_ENDIAN)
                val length = bb.int
                if (length < 12 || pendingOut.size < length) return
                val type = bb.short.toInt() and 0xFFFF
                val code = bb.short.toInt() and 0xFFFF
                val tid = bb.int
                val params = IntArray((length - 12) / 4) { bb.int }
                pendingOut = pendingOut.copyOfRange(length, pendingOut.size)
                // Data phases sent by the host (SendData operations) are taken and not used.
                if (type == 1) answer(code, tid, params)
            }
        }
    }

    internal fun read(endpoint: Int, buffer: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
        val queue = if (endpoint == EP_INTERRUPT) interrupt else bulkIn
        val wait = if (endpoint == EP_INTERRUPT) timeoutMs.toLong() else minOf(timeoutMs.toLong(), 20L)
        val chunk = queue.pollFirst(wait, TimeUnit.MILLISECONDS) ?: return -1
        val n = minOf(length, chunk.size)
        System.arraycopy(chunk, 0, buffer, offset, n)
        if (n < chunk.size) queue.addFirst(chunk.copyOfRange(n, chunk.size))
        return n
    }

    private fun answer(code: Int, tid: Int, params: IntArray) {
        val p0 = params.firstOrNull() ?: 0
        if (!canon && code in CANON_OPERATIONS) { bulkIn.add(container(3, 0x2005, tid)); return }
        val data: ByteArray? = when (code) {
            0x1001 -> deviceInfo()
            0x1002, 0x1003 -> null
            0x1004 -> u32Array(intArrayOf(STORAGE_ID))
            0x1007 -> u32Array(objects.keys.toIntArray())
            0x1008 -> objects[p0]?.let { objectInfo(it.first, it.second) }
            0x1009 -> objects[p0]?.second
            0x100A -> objects[p0]?.second
            // 0x9128 takes the shot on a full press (second parameter 2), a half press only focuses; 0x910F takes it too
            0x9128 -> if (params.getOrNull(1) == 2) { release(tid); return } else { focused = true; null }
            0x100E, 0x910F -> { release(tid); return }
            0x9154 -> { focused = true; null }
            0x9129 -> null
            0x1015 -> if (p0 == 0xD213) byteArrayOf(if (focused) 1 else 0) else { bulkIn.add(container(3, 0x200A, tid)); return }
            0x9114, 0x9115, 0x911D, 0x9151, 0x9152 -> null
            0x9116 -> eosEvents.also { eosEvents = ByteArray(0) } + le32(8) + le32(0)
            0x9153 -> {
                val frame = viewFinderFrame ?: run { bulkIn.add(container(3, 0xA102, tid)); return }
                le32(8 + frame.size) + le32(1) + frame
            }
            else -> { bulkIn.add(container(3, 0x2005, tid)); return }
        }
        if (code in setOf(0x1008, 0x1009, 0x100A) && data == null) {
            bulkIn.add(container(3, 0x2009, tid)) // InvalidObjectHandle
            return
        }
        if (data != null) bulkIn.add(container(2, code, tid, data))
        bulkIn.add(container(3, 0x2001, tid))
    }

    /** The shutter released by the host: stores [nextRemoteShot], or answers DeviceBusy when none was handed. */
    private fun release(tid: Int) {
        val shot = nextRemoteShot ?: run { bulkIn.add(container(3, 0x2019, tid)); return }
        nextRemoteShot = null
        bulkIn.add(container(3, 0x2001, tid))
        shoot(shot.first, shot.second)
    }

    private fun container(type: Int, code: Int, tid: Int, payload: ByteArray = ByteArray(0)): ByteArray =
        ByteBuffer.allocate(12 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(12 + payload.size).putShort(type.toShort()).putShort(code.toShort()).putInt(tid).put(payload).array()

    private fun le32(v: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array()
    private fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
    private fun u16Array(v: IntArray) = le32(v.size) + v.fold(ByteArray(0)) { a, x -> a + le16(x) }
    private fun u32Array(v: IntArray) = le32(v.size) + v.fold(ByteArray(0)) { a, x -> a + le32(x) }
    private fun str(s: String): ByteArray {
        if (s.isEmpty()) return byteArrayOf(0)
        val out = ByteArrayOutputStream().apply { write(s.length + 1) }
        (s + "\u0000").forEach { out.write(le16(it.code)) }
        return out.toByteArray()
    }

    private fun deviceInfo(): ByteArray =
        le16(100) + le32(6) + le16(100) + str("") + le16(0) +
            u16Array(intArrayOf(0x1001, 0x1002, 0x1003, 0x1004, 0x1007, 0x1008, 0x1009, 0x100A, 0x100E) +
                if (canon) CANON_OPERATIONS else IntArray(0)) +
            u16Array(intArrayOf(0x4002)) + u16Array(IntArray(0)) + u16Array(IntArray(0)) +
            u16Array(intArrayOf(0x3801)) + str(maker) + str(model) + str("1.00") + str("SN0001")

    private fun objectInfo(name: String, bytes: ByteArray): ByteArray =
        le32(STORAGE_ID) + le16(0x3801) + le16(0) + le32(bytes.size) + le16(0x3801) + le32(bytes.size) +
            le32(0) + le32(0) + le32(0) + le32(0) + le32(0) + le32(0) + le16(0) + le32(0) + le32(0) +
            str(name) + str("20261216T101500") + str("20261216T101500") + str("")
}
