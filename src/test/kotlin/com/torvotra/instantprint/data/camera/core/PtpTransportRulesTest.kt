/*
 * Checks the USB photo intake's low-level rules without a device. The in-phase receiver gets
 * scripted reads, and the event policy gets raw codes and payloads. The JPEG gate gets formats,
 * names and head bytes, and the object writer writes to a temp file.
 */
package com.torvotra.instantprint.data.camera.core

import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.JpegOnlyPolicy
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the USB photo intake rests on: PTP in-phase reassembly, event handles, the JPEG-only gate and the object file writer. */
@RunWith(RobolectricTestRunner::class)
class PtpTransportRulesTest {

    /**
     * Builds a little-endian container: a 4-byte total length that counts the 12-byte header, a
     * 2-byte type, a 2-byte code, a 4-byte transaction id, then the payload.
     */
    private fun container(type: Int, code: Int, tid: Int, payload: ByteArray = ByteArray(0)): ByteArray =
        ByteBuffer.allocate(12 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(12 + payload.size).putShort(type.toShort()).putShort(code.toShort()).putInt(tid).put(payload).array()

    /**
     * Returns a read function that hands out the chunks one per call in order, then TIMEOUT
     * transfers with no data.
     */
    private fun reads(vararg chunks: ByteArray): () -> UsbTransfer {
        val queue = ArrayDeque(chunks.toList())
        return { queue.removeFirstOrNull()?.let { UsbTransfer(UsbIoResultEnum.OK, it, it.size) } ?: UsbTransfer(UsbIoResultEnum.TIMEOUT) }
    }

    @Test
    fun inPhaseReassemblesSplitContainersAndSkipsStaleResponses() {
        val data = ByteArray(1000) { it.toByte() }
        // Three containers: one for transaction 6, which receive must skip, then the data and the
        // response for transaction 7 with parameter 42.
        val stream = container(3, 0x2001, 6) + container(2, 0x1009, 7, data) +
            container(3, 0x2001, 7, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(42).array())
        // Cut through a header and through the data payload.
        val out = PtpTransactionInPhase.receive(
            read = reads(stream.copyOfRange(0, 17), stream.copyOfRange(17, 600), stream.copyOfRange(600, stream.size)),
            expectedTid = 7,
        )
        assertEquals(UsbIoResultEnum.OK, out.io)
        assertEquals(0x2001, out.responseCode)
        assertArrayEquals(data, out.data)
        assertArrayEquals(intArrayOf(42), out.responseParams)
    }

    @Test
    fun inPhaseReportsTimeoutAndBrokenFraming() {
        val partial = container(2, 0x1009, 3, ByteArray(100))
        // Only 50 of the 112 bytes arrive before the reads run out, so receive ends with TIMEOUT.
        val timeout = PtpTransactionInPhase.receive(read = reads(partial.copyOfRange(0, 50)), expectedTid = 3)
        assertEquals(UsbIoResultEnum.TIMEOUT, timeout.io)
        // The declared total length of 5 is smaller than the 12-byte header, and receive reports
        // SHORT_PACKET.
        val bad = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(5).putShort(3).putShort(0x2001).putInt(3).array()
        assertEquals(UsbIoResultEnum.SHORT_PACKET, PtpTransactionInPhase.receive(read = reads(bad), expectedTid = 3).io)
    }

    @Test
    fun objectAddedEventsYieldTheirHandle() {
        val payload = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0x1234).array()
        assertEquals(0x1234, EventObjectHandlePolicy.handleForEvent(CameraBrand.FUJIFILM, 0x4002, payload))
        assertEquals(0x1234, EventObjectHandlePolicy.handleForEvent(CameraBrand.NIKON, 0xC101, payload))
        // A code that yields a handle for one brand yields null for another, so the mapping is per
        // brand.
        assertNull(EventObjectHandlePolicy.handleForEvent(CameraBrand.FUJIFILM, 0xC101, payload))
        // Sony's ObjectAdded without a handle wakes the buffer drain through its sentinel.
        assertEquals(-16383, EventObjectHandlePolicy.handleForEvent(CameraBrand.SONY, 0xC201, ByteArray(0)))
        assertNull(EventObjectHandlePolicy.handleForEvent(CameraBrand.NIKON, 0x4002, ByteArray(0)))
    }

    @Test
    fun onlyJpegObjectsAreTakenIn() {
        // decide takes an object format code, the file name and optional head bytes; shouldRead
        // turns the decision into yes or no.
        assertTrue(JpegOnlyPolicy.shouldRead(JpegOnlyPolicy.decide(0x3801, "DSCF0001.JPG", null)))
        assertFalse(JpegOnlyPolicy.shouldRead(JpegOnlyPolicy.decide(0xB103, "DSCF0001.RAF", null)))
        // A format code accepted with a .JPG name is refused with a raw file name, so the name is
        // checked too.
        assertFalse(JpegOnlyPolicy.shouldRead(JpegOnlyPolicy.decide(0x3801, "DSC0001.ARW", null)))
        assertFalse(JpegOnlyPolicy.shouldRead(JpegOnlyPolicy.decide(0x3000, "CLIP.MOV", null)))
        val jpegHead = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE1.toByte())
        assertTrue(JpegOnlyPolicy.shouldRead(JpegOnlyPolicy.decide(0x3000, "IMG.BIN", jpegHead)))
    }

    @Test
    fun objectWrittenOverAnOlderLongerFileLeavesOnlyItsOwnBytes() {
        val file = File.createTempFile("object", ".jpg").apply { writeBytes(ByteArray(100) { 7 }) }
        // chunkSize 2 splits the three bytes over two writes, and the 100-byte file must end up
        // exactly 3 bytes long.
        assertEquals(3L, SonyObjectDataWriter.writeAll(file, byteArrayOf(1, 2, 3), chunkSize = 2))
        assertArrayEquals(byteArrayOf(1, 2, 3), file.readBytes())
    }
}
