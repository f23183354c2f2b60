/*
 * Builds a FAT32 card image in memory on attach and serves it over bulk-only transport. write
 * queues each command's reply data and its status wrapper on bulkIn, and read hands them out in
 * order, splitting any chunk that is too big for the caller's buffer.
 */
package com.torvotra.instantprint.stubs.camera

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingDeque
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for a USB card reader (a device; not part of the app). A USB mass-storage device
 * (class 8, SCSI transparent, bulk-only transport) behind Robolectric's ShadowUsbManager and
 * [ShadowStandInUsbConnection], holding a FAT32 card with DCIM/100FUJI and the JPEG files that a test
 * hands to [attach]. It answers the SCSI commands that libaums sends (INQUIRY, TEST UNIT READY,
 * READ CAPACITY(10), READ(10), WRITE(10), REQUEST SENSE) with one command/status wrapper each.
 */
object MassStorageStandIn {
    private const val EP_IN = 0x84
    private const val EP_OUT = 0x05
    val ENDPOINTS = setOf(EP_IN, EP_OUT)
    private const val SECTOR = 512
    private const val RESERVED = 32
    private const val FAT_SECTORS = 40
    private const val CLUSTERS = 4096
    private const val DATA_START = RESERVED + 2 * FAT_SECTORS
    private const val TOTAL_SECTORS = DATA_START + CLUSTERS

    private val sectors = HashMap<Int, ByteArray>()
    private val bulkIn = LinkedBlockingDeque<ByteArray>()
    private var pendingWrite: Pair<Int, Int>? = null // (lba, sectors) awaiting the data phase
    private var pendingTag = 0
    private var written = ByteArray(0)

    /** Plugs the reader in with a card holding [photos] (8.3 upper-case names) under DCIM/100FUJI. */
    fun attach(context: Context, photos: Map<String, ByteArray>): UsbDevice {
        synchronized(this) {
            sectors.clear(); bulkIn.clear(); pendingWrite = null; written = ByteArray(0)
            format(photos)
        }
        val intf = UsbInterface(0, 0, "MSC", UsbConstants.USB_CLASS_MASS_STORAGE, 6, 80)
        intf.setEndpoints(
            arrayOf(
                UsbEndpoint(EP_IN, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                UsbEndpoint(EP_OUT, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
            )
        )
        val config = UsbConfiguration(1, "MSC", 0x80, 50).apply { setInterfaces(arrayOf(intf)) }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/003", 0x05E3, 0x0751, 0, 0, 0, "Generic", "Card Reader", "1.00",
            arrayOf(config), "CR0001", false, false, false, false, false,
        ).build(IUsbSerialReader.Default())
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        return device
    }

    // ---- FAT32 card image ----

    private fun sector(lba: Int) = sectors.getOrPut(lba) { ByteArray(SECTOR) }
    private fun le(buf: ByteArray) = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)

    private fun format(photos: Map<String, ByteArray>) {
        le(sector(0)).apply {
            put(0, 0xEB.toByte()); put(1, 0x58); put(2, 0x90.toByte())
            "MSWIN4.1".forEachIndexed { i, c -> put(3 + i, c.code.toByte()) }
            putShort(11, SECTOR.toShort()); put(13, 1); putShort(14, RESERVED.toShort()); put(16, 2)
            put(21, 0xF8.toByte()); putShort(24, 32); putShort(26, 64); putInt(32, TOTAL_SECTORS)
            putInt(36, FAT_SECTORS); putInt(44, 2); putShort(48, 1); putShort(50, 6)
            put(64, 0x80.toByte()); put(66, 0x29); putInt(67, 0x1234ABCD)
            "NO NAME    FAT32   ".forEachIndexed { i, c -> put(71 + i, c.code.toByte()) }
            put(510, 0x55); put(511, 0xAA.toByte())
        }
        le(sector(1)).apply {
            putInt(0, 0x41615252); putInt(484, 0x61417272); putInt(488, -1); putInt(492, -1); putInt(508, 0xAA550000.toInt())
        }
        var nextCluster = 2
        fun chain(count: Int): Int {
            val first = nextCluster
            for (k in 0 until count) {
                val c = nextCluster++
                setFat(c, if (k == count - 1) 0x0FFFFFFF else c + 1)
            }
            return first
        }
        setFat(0, 0x0FFFFFF8); setFat(1, 0x0FFFFFFF)
        val root = chain(1)
        val dcim = chain(1)
        val folder = chain(1)
        dirEntry(root, 0, "DCIM       ", 0x10, dcim, 0)
        dirEntry(dcim, 0, ".          ", 0x10, dcim, 0)
        dirEntry(dcim, 1, "..         ", 0x10, 0, 0)
        dirEntry(dcim, 2, "100FUJI    ", 0x10, folder, 0)
        dirEntry(folder, 0, ".          ", 0x10, folder, 0)
        dirEntry(folder, 1, "..         ", 0x10, dcim, 0)
        photos.entries.forEachIndexed { i, (name, bytes) ->
            val clusters = (bytes.size + SECTOR - 1) / SECTOR
            val first = chain(clusters)
            for (k in 0 until clusters) {
                val from = k * SECTOR
                bytes.copyInto(sector(DATA_START + first - 2 + k), 0, from, minOf(bytes.size, from + SECTOR))
            }
            val base = name.substringBeforeLast('.').padEnd(8)
            val ext = name.substringAfterLast('.').padEnd(3)
            dirEntry(folder, 2 + i, base + ext, 0x20, first, bytes.size)
        }
    }

    private fun setFat(cluster: Int, value: Int) {
        for (copy in 0 until 2) {
            val lba = RESERVED + copy * FAT_SECTORS + cluster * 4 / SECTOR
            le(sector(lba)).putInt(cluster * 4 % SECTOR, value)
        }
    }

    private fun dirEntry(dirCluster: Int, index: Int, name11: String, attr: Int, cluster: Int, size: Int) {
        val buf = le(sector(DATA_START + dirCluster - 2))
        val off = index * 32
        name11.forEachIndexed { i, c -> buf.put(off + i, c.code.toByte()) }
        buf.put(off + 11, attr.toByte())
        // 2026-12-16 10:15
        buf.putShort(off + 14, ((10 shl 11) or (15 shl 5)).toShort())
        buf.putShort(off + 16, (((2026 - 1980) shl 9) or (12 shl 5) or 16).toShort())
        buf.putShort(off + 22, ((10 shl 11) or (15 shl 5)).toShort())
        buf.putShort(off + 24, (((2026 - 1980) shl 9) or (12 shl 5) or 16).toShort())
        buf.putShort(off + 20, (cluster ushr 16).toShort())
        buf.putShort(off + 26, (cluster and 0xFFFF).toShort())
        buf.putInt(off + 28, size)
    }

    // ---- bulk-only transport ----

    internal fun write(data: ByteArray) = synchronized(this) {
        val pw = pendingWrite
        if (pw != null) {
            written += data
            if (written.size >= pw.second * SECTOR) {
                for (k in 0 until pw.second) written.copyInto(sector(pw.first + k), 0, k * SECTOR, (k + 1) * SECTOR)
                pendingWrite = null
                written = ByteArray(0)
                bulkIn.add(csw(pendingTag, 0))
            }
            return@synchronized
        }
        val cbw = le(data)
        // A malformed command wrapper is dropped with no reply, where a real bulk-only device
        // would stall its endpoints, so the host finds nothing to read.
        if (data.size < 31 || cbw.getInt(0) != 0x43425355) return@synchronized
        val tag = cbw.getInt(4)
        val cb = data.copyOfRange(15, 31)
        val be = ByteBuffer.wrap(cb).order(ByteOrder.BIG_ENDIAN)
        when (cb[0].toInt() and 0xFF) {
            0x12 -> bulkIn.add(ByteArray(36).also { it[1] = 0x80.toByte(); it[2] = 2; it[3] = 2; it[4] = 31 })
            0x25 -> bulkIn.add(ByteBuffer.allocate(8).putInt(TOTAL_SECTORS - 1).putInt(SECTOR).array())
            // REQUEST SENSE always reports no error, because this device never fails a command.
            0x03 -> bulkIn.add(ByteArray(18).also { it[0] = 0x70; it[7] = 10 })
            0x28 -> {
                val lba = be.getInt(2)
                val count = be.getShort(7).toInt() and 0xFFFF
                val out = ByteArray(count * SECTOR)
                for (k in 0 until count) sectors[lba + k]?.copyInto(out, k * SECTOR)
                bulkIn.add(out)
            }
            0x2A -> {
                pendingWrite = be.getInt(2) to (be.getShort(7).toInt() and 0xFFFF)
                pendingTag = tag
                return@synchronized
            }
        }
        // Any other command, including TEST UNIT READY and ones this device does not know, gets a
        // passing status, where a real device fails an unknown command.
        bulkIn.add(csw(tag, 0))
    }

    internal fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // With nothing queued this returns -1 at once, rather than waiting out a timeout as a real
        // transfer would.
        val chunk = bulkIn.pollFirst() ?: return -1
        val n = minOf(length, chunk.size)
        System.arraycopy(chunk, 0, buffer, offset, n)
        if (n < chunk.size) bulkIn.addFirst(chunk.copyOfRange(n, chunk.size))
        return n
    }

    private fun csw(tag: Int, status: Int): ByteArray =
        ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(tag).putInt(0).put(status.toByte()).array()
}
