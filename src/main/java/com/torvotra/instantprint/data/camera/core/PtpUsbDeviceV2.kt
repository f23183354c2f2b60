/*
 * Opens a USB camera and binds its PTP interface by interface class 6 or, failing that, by
 * endpoint shape. It claims the interface and exposes bulk, interrupt and control transfers as
 * UsbTransfer values, each graded by UsbIoResultEnum.classify. open() fills the connection and
 * endpoint fields that every transfer and recovery method reads, and only then sets status to
 * OPEN. isOpen feeds the connectionClosed flag of each classification. The drain, salvage and
 * recoverPipes helpers read leftover bulk-IN data on the same connection, and close() releases the
 * claim and drops the connection.
 */
package com.torvotra.instantprint.data.camera.core

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.concurrent.atomic.AtomicLong

/**
 * PTP over USB 设备层：按接口类别与端点组合绑定 PTP 接口（不依赖 VID/PID），
 * 封装 bulk / interrupt / control 传输、残留排空、打捞取图与管道恢复。
 */
class PtpUsbDeviceV2(
    private val usbManager: UsbManager,
    val usbDevice: UsbDevice,
    private val log: ((String) -> Unit)? = null
) {

    /**
     * open() moves the status through OPENING to OPEN or ERROR, and close() moves it through
     * CLOSING to CLOSED.
     */
    enum class PtpDeviceStatus { CLOSED, OPENING, OPEN, CLOSING, ERROR }

    /**
     * Volatile so that threads reading isOpen see the latest value; it can only be written from
     * inside the class.
     */
    @Volatile
    var status: PtpDeviceStatus = PtpDeviceStatus.CLOSED
        private set

    /**
     * Set as soon as openDevice succeeds, so it can stay non-null while status is ERROR after a
     * later open step fails.
     */
    private var connection: UsbDeviceConnection? = null
    private var ptpInterface: UsbInterface? = null
    /**
     * Filled by bindEndpoints and not cleared by close(), so a later open() rebinds them through
     * findPtpInterface.
     */
    private var bulkInEndpoint: UsbEndpoint? = null
    private var bulkOutEndpoint: UsbEndpoint? = null
    private var interruptEndpoint: UsbEndpoint? = null

    /**
     * Returns -1 for the index and 0 for the addresses while no interface is bound.
     */
    val interfaceIndex: Int get() = ptpInterface?.id ?: -1
    val bulkInAddress: Int get() = bulkInEndpoint?.address ?: 0
    val bulkOutAddress: Int get() = bulkOutEndpoint?.address ?: 0
    val interruptAddress: Int get() = interruptEndpoint?.address ?: 0
    /**
     * Both parts are needed because after a failed open the connection can be non-null while the
     * status is ERROR.
     */
    val isOpen: Boolean get() = connection != null && status == PtpDeviceStatus.OPEN

    // ── 诊断计数：bulkInOnce 每次成功读到数据即累加次数与字节数。
    private val inCount = AtomicLong(0)
    private val inBytes = AtomicLong(0)

    /**
     * Returns true at once if the device is already open. Any exception thrown during the steps
     * ends in ERROR and false rather than propagating.
     */
    fun open(drainBeforeReset: Boolean = false): Boolean {
        if (isOpen) return true
        status = PtpDeviceStatus.OPENING
        return try {
            val c = usbManager.openDevice(usbDevice) ?: run {
                log?.invoke(
                    "openDevice 返回 null（设备可能已被系统 MTP/相册服务或其他进程占用，" +
                    "或 USB 权限已失效）: ${usbDevice.deviceName}"
                )
                status = PtpDeviceStatus.ERROR
                return false
            }
            connection = c
            // On failure the log lists each interface class in hex, so a single mass-storage
            // interface would print classes=[0x8].
            if (!findPtpInterface()) {
                val ifaces = (0 until usbDevice.interfaceCount).joinToString(",") {
                    "0x" + usbDevice.getInterface(it).interfaceClass.toString(16)
                }
                log?.invoke(
                    "未找到 PTP(STILL_IMAGE) 接口: name=${usbDevice.deviceName} " +
                    "接口数=${usbDevice.interfaceCount} classes=[$ifaces] （相机可能未切到「电脑遥控/PTP」USB 模式）"
                )
                status = PtpDeviceStatus.ERROR
                return false
            }
            // The claim is forced, so the platform may detach another driver that holds the
            // interface.
            if (!claimInterface(force = true)) {
                log?.invoke(
                    "claimInterface 失败: 接口 index=${ptpInterface?.id} " +
                    "已被其他进程占用或需强制声明"
                )
                status = PtpDeviceStatus.ERROR
                return false
            }

            // 按需清理上一轮遗留：先 clearHalt，再排出 IN 残留，最后 setInterface。
            if (drainBeforeReset) {
                // Halts are cleared first so that a stalled IN endpoint can be read by the drain.
                // The drain runs while status is still OPENING, which works because
                // drainBulkInDeep does not check isOpen.
                val inCleared = clearHalt(bulkInAddress)
                val outCleared = clearHalt(bulkOutAddress)
                val drained = drainBulkInDeep("打开接口时清上一轮遗留事务")
                log?.invoke(
                    "连接前排空（setInterface 之前）: clearHalt(in=$inCleared,out=$outCleared) " +
                    "丢弃残留=${drained}B" +
                    (if (drained > 0) " ⇒ 上一轮事务确有未读走的响应，已替相机收尾" else "（管道本来就是空的）")
                )
            }
            // Both steps run whether or not a drain was requested. A setInterface failure is only
            // logged, so open() still succeeds.
            selectAlternateSetting()
            logLinkSpeed()
            status = PtpDeviceStatus.OPEN
            true
        } catch (e: Exception) {
            log?.invoke("打开 USB 设备异常: ${e.javaClass.simpleName}: ${e.message}")
            status = PtpDeviceStatus.ERROR
            false
        }
    }

    /**
     * 按端点组合动态绑定 PTP 接口，避免依赖厂商 VID/PID。
     * 1) 优先：class=6(STILL_IMAGE)；
     * 2) 退路：非 class=6 且端点数依次为 3、2 的接口，能凑出 bulk in/out 即采用。
     */
    private fun findPtpInterface(): Boolean {
        // The first pass takes the first class-6 interface that yields a bulk pair. A class-6
        // interface without one falls through to the fallback passes, which skip class 6.
        for (i in 0 until usbDevice.interfaceCount) {
            val intf = usbDevice.getInterface(i)
            if (intf.interfaceClass == 6) {
                if (bindEndpoints(intf)) return true
                log?.invoke(
                    "接口 $i 是 STILL_IMAGE(class=6) 但 ${intf.endpointCount} 个端点里没凑出 bulk in+out，" +
                    "继续找退路（旧实现到这里就判死整个连接了）"
                )
            }
        }
        // 退路：接口 class 不是 STILL_IMAGE → 先找端点数=3、再找端点数=2 的接口。
        for (targetCount in intArrayOf(3, 2)) {
            // All interfaces are scanned for three endpoints before any two-endpoint interface is
            // tried. If interface 0 has two endpoints and interface 1 has three, both with a bulk
            // pair, interface 1 is chosen.
            for (i in 0 until usbDevice.interfaceCount) {
                val intf = usbDevice.getInterface(i)
                if (intf.interfaceClass != 6 && intf.endpointCount == targetCount && bindEndpoints(intf)) {
                    log?.invoke(
                        "退路命中：接口 $i 不是 STILL_IMAGE（class=0x${intf.interfaceClass.toString(16)}）" +
                        "但端点数=$targetCount 且凑出了 bulk in/out ⇒ 采用（对齐喵图「只数端点、不看 class」；" +
                        "旧实现这里会直接判死整个连接）"
                    )
                    return true
                }
            }
        }
        return false
    }

    /**
     * 从指定 UsbInterface 的全部端点中按 (type, direction) 归位 bulk-in、bulk-out 与 interrupt-in。
     * bulk in 与 bulk out 都到齐才返回 true；interrupt 端点可缺省。
     */
    private fun bindEndpoints(intf: UsbInterface): Boolean {
        // The fields are reset so that endpoints from a rejected candidate cannot mix with the
        // next one. If an interface has two endpoints of the same kind, the later one wins.
        bulkInEndpoint = null
        bulkOutEndpoint = null
        interruptEndpoint = null
        for (j in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(j)
            when {
                ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_IN -> bulkInEndpoint = ep
                ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT -> bulkOutEndpoint = ep
                ep.type == UsbConstants.USB_ENDPOINT_XFER_INT &&
                    ep.direction == UsbConstants.USB_DIR_IN -> interruptEndpoint = ep
            }
        }
        // A missing interrupt endpoint is allowed. In that case readInterrupt returns
        // DEVICE_NOT_READY.
        if (bulkInEndpoint == null || bulkOutEndpoint == null) return false
        ptpInterface = intf
        return true
    }

    /**
     * Makes claimInterface idempotent and lets close() release only a claim that actually
     * succeeded.
     */
    private var claimed = false

    private fun claimInterface(force: Boolean = true): Boolean {
        val c = connection ?: return false
        val intf = ptpInterface ?: return false
        if (claimed) return true
        return try {
            // If the call throws, the method returns false and claimed keeps its earlier value.
            claimed = c.claimInterface(intf, force)
            claimed
        } catch (_: Exception) {
            false
        }
    }

    /** 重新选择 PTP 接口的 alternate setting，复位 bulk 端点 data toggle；异常只记录不抛出。 */
    fun selectAlternateSetting() {
        val c = connection ?: return
        val intf = ptpInterface ?: return
        try {
            val ok = c.setInterface(intf)
            log?.invoke("setInterface(alt=${intf.alternateSetting}) = $ok（复位 bulk 端点 data toggle）")
        } catch (e: Exception) {
            log?.invoke("setInterface 异常（忽略）: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /** 诊断：累计成功读取的 bulk-IN 次数与字节数。 */
    val bulkInCount: Long get() = inCount.get()
    val bulkInBytes: Long get() = inBytes.get()

    /**
     * Returns 0 while unbound.
     */
    val bulkInMaxPacketSize: Int get() = bulkInEndpoint?.maxPacketSize ?: 0

    /**
     * 链路日志：bcdUSB（从 rawDescriptors 读设备描述符 bytes[2..3] 小端）与各 bulk 端点 wMaxPacketSize。
     */
    private fun logLinkSpeed() {
        // Without a logger the method returns before issuing any descriptor read.
        log ?: return
        val c = connection ?: return
        val bcd = runCatching {
            // bcdUSB is little-endian at offsets 2 and 3. Bytes 0x00, 0x02 give 0x0200, which maps
            // to USB 2.0, and 0x10, 0x03 give 0x0310, which maps to USB 3.x. A short or null
            // descriptor yields -1, which maps to unknown.
            val raw = c.rawDescriptors ?: return@runCatching -1
            if (raw.size < 4) -1 else ((raw[2].toInt() and 0xFF) or ((raw[3].toInt() and 0xFF) shl 8))
        }.getOrDefault(-1)
        val usbType = when {
            bcd >= 0x0300 -> "USB 3.x SuperSpeed"
            bcd >= 0x0200 -> "USB 2.0 High Speed"
            bcd > 0 -> "USB 1.x"
            else -> "未知（rawDescriptors 读不到）"
        }
        val inMps = bulkInEndpoint?.maxPacketSize ?: 0
        val outMps = bulkOutEndpoint?.maxPacketSize ?: 0
        log.invoke(
            "PTP 链路: bcdUSB=${if (bcd > 0) "0x" + bcd.toString(16) else "-"}（$usbType）" +
                "bulk-IN maxPacket=$inMps / bulk-OUT maxPacket=$outMps"
        )
    }

    /**
     * Sends the whole array in a single bulkTransfer call. The halt status is queried only after a
     * negative result, so that classify can tell a stalled endpoint from other failures.
     */
    fun bulkOut(data: ByteArray, timeoutMs: Int): UsbTransfer {
        val c = connection ?: return UsbTransfer(UsbIoResultEnum.DISCONNECTED, timeoutMs = timeoutMs)
        val ep = bulkOutEndpoint ?: return UsbTransfer(UsbIoResultEnum.DEVICE_NOT_READY, timeoutMs = timeoutMs)
        val start = System.currentTimeMillis()
        val transferred = try {
            c.bulkTransfer(ep, data, 0, data.size, timeoutMs)
        } catch (_: Exception) {
            -1
        }
        val elapsed = System.currentTimeMillis() - start
        val io = UsbIoResultEnum.classify(
            transferred = transferred,
            timeoutMs = timeoutMs,
            elapsedMs = elapsed,
            connectionClosed = !isOpen,
            haltStatus = if (transferred < 0) getEndpointHaltStatus(ep.address) else null
        )
        // bytes holds a copy of the prefix that was reported sent. It is empty for zero or failed
        // transfers.
        return UsbTransfer(
            result = io,
            bytes = if (transferred > 0) data.copyOf(transferred) else ByteArray(0),
            transferred = transferred,
            elapsedMs = elapsed,
            timeoutMs = timeoutMs
        )
    }

    /**
     * 读 bulk-IN。首读在 [FAST_FAIL_MS] 内立即失败时，间隔 [FAST_FAIL_REREAD_DELAY_MS] 静默重读
     * 最多 [FAST_FAIL_REREAD_ATTEMPTS] 次：重读读到数据则返回重读结果，否则返回首读结果。
     */
    fun bulkIn(maxBytes: Int, timeoutMs: Int): UsbTransfer {
        // Example: the first read returns -1 with result UNKNOWN after 5 ms. The method sleeps 20
        // ms and rereads, at most twice, and each reread may use the full timeoutMs. The first
        // reread with positive length is returned.
        val first = bulkInOnce(maxBytes, timeoutMs)
        if (!isImmediateReadFailure(first)) return first
        var last = first
        repeat(FAST_FAIL_REREAD_ATTEMPTS) { idx ->
            try { Thread.sleep(FAST_FAIL_REREAD_DELAY_MS) } catch (_: InterruptedException) {
                // The interrupt flag is restored and the first result is returned without further
                // rereads.
                Thread.currentThread().interrupt(); return first
            }
            last = bulkInOnce(maxBytes, timeoutMs)
            if (last.transferred > 0) {
                log?.invoke(
                    "bulk-IN 首读立即失败（-1 @${first.elapsedMs}ms）⇒ " +
                        "重读第 ${idx + 1} 次成功 ${last.transferred}B @${last.elapsedMs}ms" +
                        "（URB 回收时序，不是超时）"
                )
                return last
            }
        }
        log?.invoke(
            "bulk-IN 首读立即失败（-1 @${first.elapsedMs}ms）⇒ " +
                "重读 ${FAST_FAIL_REREAD_ATTEMPTS} 次仍失败（末次 io=${last.result} @${last.elapsedMs}ms）"
        )
        // The caller gets the first result, not the last reread, so the reported failure is the
        // original one.
        return first
    }

    /**
     * All three conditions must hold. A -1 after 45 ms, or one classified as anything other than
     * UNKNOWN, is returned without a reread.
     */
    private fun isImmediateReadFailure(t: UsbTransfer): Boolean =
        t.transferred < 0 &&
            t.result == UsbIoResultEnum.UNKNOWN &&
            t.elapsedMs <= FAST_FAIL_MS

    /** 单次 bulk-IN，由 [bulkIn] 包上首读立即失败的重读逻辑。 */
    private fun bulkInOnce(maxBytes: Int, timeoutMs: Int): UsbTransfer {
        val c = connection ?: return UsbTransfer(UsbIoResultEnum.DISCONNECTED, timeoutMs = timeoutMs)
        val ep = bulkInEndpoint ?: return UsbTransfer(UsbIoResultEnum.DEVICE_NOT_READY, timeoutMs = timeoutMs)
        // 按线程复用读缓冲，避免每次读都新分配 maxBytes 大小的数组；返回前拷出实际读到的字节。
        val buf = (inScratch.get() ?: ByteArray(0)).let { if (it.size >= maxBytes) it else ByteArray(maxBytes).also { arr -> inScratch.set(arr) } }
        val start = System.currentTimeMillis()
        var transferred = -1
        try {
            transferred = c.bulkTransfer(ep, buf, 0, maxBytes, timeoutMs)
        } catch (_: Exception) {
            transferred = -1
        }
        val elapsed = System.currentTimeMillis() - start
        // Only positive reads through this path are counted. The drain and salvage helpers call
        // bulkTransfer directly and are not counted.
        if (transferred > 0) {
            inCount.incrementAndGet()
            inBytes.addAndGet(transferred.toLong())
        }
        val io = UsbIoResultEnum.classify(
            transferred = transferred,
            timeoutMs = timeoutMs,
            elapsedMs = elapsed,
            connectionClosed = !isOpen,
            haltStatus = if (transferred < 0) getEndpointHaltStatus(ep.address) else null
        )
        return UsbTransfer(
            result = io,
            bytes = if (transferred > 0) buf.copyOf(transferred) else ByteArray(0),
            transferred = transferred,
            elapsedMs = elapsed,
            timeoutMs = timeoutMs
        )
    }

    /**
     * Allocates a fresh buffer on every call, passes no halt status to classify and does not touch
     * the diagnostic counters.
     */
    fun readInterrupt(maxBytes: Int = 512, timeoutMs: Int = 500): UsbTransfer {
        val c = connection ?: return UsbTransfer(UsbIoResultEnum.DISCONNECTED, timeoutMs = timeoutMs)
        val ep = interruptEndpoint ?: return UsbTransfer(UsbIoResultEnum.DEVICE_NOT_READY, timeoutMs = timeoutMs)
        val buf = ByteArray(maxBytes)
        val start = System.currentTimeMillis()
        var transferred = -1
        // If the call throws, transferred stays -1 and the result is graded like any failed read.
        try { transferred = c.bulkTransfer(ep, buf, 0, maxBytes, timeoutMs) } catch (_: Exception) {}
        val elapsed = System.currentTimeMillis() - start
        val io = UsbIoResultEnum.classify(
            transferred = transferred,
            timeoutMs = timeoutMs,
            elapsedMs = elapsed,
            connectionClosed = !isOpen
        )
        return UsbTransfer(io, if (transferred > 0) buf.copyOf(transferred) else ByteArray(0), transferred, elapsed, timeoutMs)
    }

    /**
     * The request times out after 500 ms. Any non-negative control result counts as cleared, and a
     * missing connection gives false.
     */
    fun clearHalt(endpointAddress: Int): Boolean {
        val c = connection ?: return false
        return try {
            // bmRequestType=0x02（标准请求、接收者为端点），bRequest=0x01 CLEAR_FEATURE，wValue=0 ENDPOINT_HALT
            val result = c.controlTransfer(0x02, 0x01, 0, endpointAddress, null, 0, 500)
            result >= 0
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 深度排空 bulk-IN 残留：16KB 缓冲多轮读，受 [maxRounds] 与 [DEEP_DRAIN_BUDGET_MS] 双重限制。
     *
     * 返回丢弃总字节数。残留不为零 ⇒ 相机上一轮事务未读完。
     */
    fun drainBulkInDeep(reason: String = "", maxRounds: Int = DEEP_DRAIN_MAX_ROUNDS): Int {
        // Unlike drainBulkIn this does not require isOpen, so it works during open(). It returns
        // bytes, not frames.
        val ep = bulkInEndpoint ?: return 0
        val c = connection ?: return 0
        var frames = 0
        var bytes = 0
        val buf = ByteArray(DEEP_DRAIN_BUFFER_BYTES)
        val start = System.currentTimeMillis()
        for (round in 1..maxRounds) {
            val n = try { c.bulkTransfer(ep, buf, 0, buf.size, DEEP_DRAIN_READ_TIMEOUT_MS) } catch (e: Exception) {
                log?.invoke("深度排空异常（忽略）: ${e.javaClass.simpleName}"); break
            }
            // A zero or negative length means the pipe is empty or timed out, which ends the
            // drain.
            if (n <= 0) break
            // The budget is checked only after a successful read, so the worst case is about 1500
            // ms plus one 120 ms read.
            bytes += n; frames++
            if (System.currentTimeMillis() - start > DEEP_DRAIN_BUDGET_MS) {
                log?.invoke("深度排空（$reason）达 ${DEEP_DRAIN_BUDGET_MS}ms 预算上限，已丢 $frames 帧 / $bytes B，剩余未读尽")
                break
            }
        }
        if (frames > 0) log?.invoke("深度排空（$reason）: 丢弃 $frames 帧 / $bytes B，耗时 ${System.currentTimeMillis() - start}ms")
        return bytes
    }

    /**
     * 打捞取图：在 [SALVAGE_BUDGET_MS] 预算内连续读 bulk-IN，按 PTP 容器头长度拼流，
     * 跳过最多 [SALVAGE_MAX_SKIP_FRAMES] 条非 DATA 容器，取第一条 DATA 容器的载荷。
     * 载荷须为完整 JPEG（FF D8 … FF D9）才返回，否则返回 null。
     */
    fun salvageObjectBytes(reason: String = "", maxBytes: Int = 134_217_728): ByteArray? {
        val ep = bulkInEndpoint ?: return null
        val c = connection ?: return null
        val start = System.currentTimeMillis()
        var acc = ByteArray(0)

        // Returns false when the budget is spent, the read throws or no data arrives. Each
        // successful read grows acc by copying it into a new array.
        fun pull(): Boolean {
            if (System.currentTimeMillis() - start > SALVAGE_BUDGET_MS) return false
            val buf = ByteArray(SALVAGE_BUFFER_BYTES)
            val n = try { c.bulkTransfer(ep, buf, 0, buf.size, SALVAGE_READ_TIMEOUT_MS) } catch (e: Exception) {
                log?.invoke("打捞读取异常（忽略）: ${e.javaClass.simpleName}"); return false
            }
            if (n <= 0) return false
            val merged = ByteArray(acc.size + n)
            System.arraycopy(acc, 0, merged, 0, acc.size)
            System.arraycopy(buf, 0, merged, acc.size, n)
            acc = merged
            return true
        }

        var skipped = 0

        outer@ while (true) {
            // 至少凑齐 12 字节容器头才解析长度与类型
            while (acc.size < 12) if (!pull()) return null
            // The PTP container header holds a 4-byte little-endian length at offset 0 and a
            // 2-byte type at offset 4. Type 2 is a data block.
            val len = leInt(acc, 0)
            val type = leShort(acc, 4)
            // A length below the 12-byte header is treated as malformed. A length with its high
            // bit set reads as negative and fails the same test.
            if (len < 12 || len > maxBytes) return null
            if (type != 2) {
                // 非 DATA 容器：读完整后丢弃，接着扫下一条
                while (acc.size < len) if (!pull()) return null
                // Bytes after this container are kept. If acc holds 30 bytes and len is 12, acc
                // becomes 18 bytes starting at the next header.
                acc = acc.copyOfRange(len, acc.size)
                // Up to four containers are skipped. The fifth makes skipped equal 5, which
                // exceeds the limit and returns null.
                if (++skipped > SALVAGE_MAX_SKIP_FRAMES) return null
                continue@outer
            } else {
                // DATA 容器：等它完整到齐
                while (acc.size < len) if (!pull()) return null
                // Bytes past len are dropped, and so is the 12-byte header.
                val payload = acc.copyOfRange(12, len)

                // 校验 JPEG 头（FF D8）与尾（FF D9）
                val ok = payload.size >= 4 && (payload[0].toInt() and 0xff) == 0xff && (payload[1].toInt() and 0xff) == 0xd8
                    && (payload[payload.size - 2].toInt() and 0xff) == 0xff && (payload[payload.size - 1].toInt() and 0xff) == 0xd9
                // Only a JPEG payload of at least 4 bytes that begins FF D8 and ends FF D9 is
                // returned. Any other object format yields null.
                log?.invoke("打捞（$reason）: DATA 报文声明 ${len}B / 实收体 ${payload.size}B，JPEG 头尾校验=${if (ok) "通过 ⇒ 本次取图按成功处理" else "不通过 ⇒ 丢弃，走重试"}，耗时 ${System.currentTimeMillis() - start}ms")
                return if (ok) payload else null
            }
        }
    }

    /**
     * Example: bytes 0C 00 00 00 give 12.
     */
    private fun leInt(buf: ByteArray, off: Int): Int =
        (buf[off].toInt() and 0xff) or ((buf[off + 1].toInt() and 0xff) shl 8) or
            ((buf[off + 2].toInt() and 0xff) shl 16) or ((buf[off + 3].toInt() and 0xff) shl 24)

    private fun leShort(buf: ByteArray, off: Int): Int =
        (buf[off].toInt() and 0xff) or ((buf[off + 1].toInt() and 0xff) shl 8)

    /**
     * 把 bulk in/out 两个管道恢复到干净状态，不关闭 connection。
     *  - resetToggle=true：clearHalt(in/out) + 深度排空 + setInterface；
     *  - resetToggle=false：深度排空 + clearHalt(in/out)，不 setInterface。
     *
     * 返回描述本次恢复的文本（同时写入日志）。
     */
    fun recoverPipes(reason: String = "", resetToggle: Boolean = true): String {
        // Example: reason "retry" gives the tag "recoverPipes:retry", and a blank reason gives
        // "recoverPipes".
        val tag = "recoverPipes${if (reason.isBlank()) "" else ":$reason"}"
        // The two branches differ in order. With resetToggle, halts are cleared before the drain
        // and setInterface follows. Without it, the drain comes first and the alternate setting is
        // left alone. Neither branch checks isOpen.
        return if (resetToggle) {
            val inC = clearHalt(bulkInAddress)
            val outC = clearHalt(bulkOutAddress)
            val drained = drainBulkInDeep(tag)
            selectAlternateSetting()
            val m = "管道恢复${if (reason.isBlank()) "" else "（$reason）"}: clearHalt(in=$inC,out=$outC) " +
                "排空残留帧=${drained}B + setInterface"
            log?.invoke(m); m
        } else {
            val drained = drainBulkInDeep(tag)
            val inC = clearHalt(bulkInAddress)
            val outC = clearHalt(bulkOutAddress)
            val m = "软恢复${if (reason.isBlank()) "" else "（$reason）"}: 排空残留 ${drained}B + clearHalt(in=$inC,out=$outC)" +
                " + 不 setInterface（对齐喵图安卓，避免接口级复位打断相机收尾）"
            log?.invoke(m); m
        }
    }

    /** GET_STATUS（端点）：返回状态字低字节（bit0 = halt），读取失败返回 null。 */
    fun getEndpointHaltStatus(endpointAddress: Int): Int? {
        // This is standard GET_STATUS (bRequest 0) to an endpoint. A reply shorter than the 2-byte
        // status word gives null.
        val c = connection ?: return null
        val data = ByteArray(2)
        return try {
            val result = c.controlTransfer(
                0x82, // DIR_IN | TYPE_STANDARD | REC_ENDPOINT
                0x00,
                0x00,
                endpointAddress,
                data,
                data.size,
                500
            )
            if (result >= 2) data[0].toInt() and 0xFF else null
        } catch (_: Exception) {
            null
        }
    }

    fun close() {
        // The guard lets a connection left behind by a failed open() still be closed.
        if (!isOpen && connection == null) return
        status = PtpDeviceStatus.CLOSING
        // The interface is released before the connection is closed, and errors from both steps
        // are ignored.
        try { if (claimed) { ptpInterface?.let { connection?.releaseInterface(it) }; claimed = false } } catch (_: Exception) {}
        try { connection?.close() } catch (_: Exception) {}
        connection = null
        status = PtpDeviceStatus.CLOSED
    }

    /**
     * 排空 bulk-IN 管道里上一轮未消费的帧：最多 [DRAIN_MAX_ROUNDS] 轮短超时读，只丢弃不上报。
     * 仅在设备已打开时生效；返回丢弃的帧数。
     */
    fun drainBulkIn(): Int {
        // Waits at most four reads of 80 ms each, so a quiet pipe costs about 80 ms and a busy one
        // about 320 ms.
        if (!isOpen) return 0
        val ep = bulkInEndpoint ?: return 0
        val c = connection ?: return 0
        val buf = ByteArray(DRAIN_BUFFER_BYTES)
        var frames = 0
        for (round in 1..DRAIN_MAX_ROUNDS) {
            val n = try {
                c.bulkTransfer(ep, buf, 0, buf.size, DRAIN_READ_TIMEOUT_MS)
            } catch (e: Exception) {
                log?.invoke("排空残留帧异常（忽略）: ${e.javaClass.simpleName}")
                break
            }
            // 0 / 负值 = 超时或管道已空
            if (n <= 0) break
            frames++
            log?.invoke(
                "排空残留响应帧 #$round: ep=0x${ep.address.toString(16)} bytes=$n（丢弃）"
            )
        }
        // Every round returned data, so more may still be queued. The remainder is left in place.
        if (frames == DRAIN_MAX_ROUNDS) {
            log?.invoke("排空残留帧达上限 $DRAIN_MAX_ROUNDS 轮，仍有数据可读（已知但不阻塞）")
        }
        return frames
    }

    companion object {
        // drain 用短超时快速试探
        const val DRAIN_READ_TIMEOUT_MS = 80
        // 单次 drain 读最大字节
        const val DRAIN_BUFFER_BYTES = 1024
        // 最多探测轮数，防无界
        const val DRAIN_MAX_ROUNDS = 4

        /**
         * A failed read counts as immediate if it returns within 30 ms.
         */
        const val FAST_FAIL_MS = 30L            // 立即失败判定上限
        const val FAST_FAIL_REREAD_ATTEMPTS = 2 // 首读立即失败静默重读次数
        const val FAST_FAIL_REREAD_DELAY_MS = 20L

        // 深度排空：缓冲大小、轮数上限、单次读超时与总时长预算
        const val DEEP_DRAIN_BUFFER_BYTES = 16384
        /**
         * Rounds alone would allow 1024 × 16384 bytes, which is 16 MiB, but the 1500 ms budget
         * usually ends the drain first.
         */
        const val DEEP_DRAIN_MAX_ROUNDS = 1024
        const val DEEP_DRAIN_READ_TIMEOUT_MS = 120
        const val DEEP_DRAIN_BUDGET_MS = 1500L

        const val SALVAGE_MAX_SKIP_FRAMES = 4     // 非 DATA 容器最多跳过条数
        /**
         * 128 × 1024 × 1024 equals 134,217,728, the same value salvageObjectBytes uses as its
         * default maxBytes.
         */
        const val SALVAGE_MAX_DECLARED_BYTES = 128 * 1024 * 1024 // 声明长度上限，防爆内存
        /**
         * Each salvage read allocates a fresh 512 KiB buffer.
         */
        const val SALVAGE_BUFFER_BYTES = 512 * 1024
        const val SALVAGE_READ_TIMEOUT_MS = 120
        const val SALVAGE_BUDGET_MS = 3000L
    }

    // 每个线程一份 bulk-IN 读缓冲，按需扩容后复用；
    // bulkIn 返回的 UsbTransfer.data 是拷贝出来的数组，不暴露该缓冲。
    private val inScratch = object : ThreadLocal<ByteArray>() {
        // Starting from an empty array makes the first read on each thread allocate a buffer of
        // maxBytes.
        override fun initialValue(): ByteArray = ByteArray(0)
    }
}
