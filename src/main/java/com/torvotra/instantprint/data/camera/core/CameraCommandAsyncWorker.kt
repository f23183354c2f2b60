/*
 * Runs a background loop on the IO dispatcher that reads the device's interrupt endpoint, decodes
 * each read with PtpCodec and passes event packets to onEvent. Failed reads go to onError. start()
 * launches the loop after tearing down any earlier one, and stop() cancels it. The loop also ends
 * by itself when the device reports closed or a read returns a fatal result.
 */
package com.torvotra.instantprint.data.camera.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 异步命令通道工作线程
 *
 * 职责：在独立协程中轮询 interrupt endpoint，接收相机发送的事件。
 *
 * @param device 复用的 PtpUsbDeviceV2 实例
 * @param onEvent 接收到相机事件时的回调
 * @param onError interrupt endpoint IO 失败时的回调
 * @param log 日志回调
 */
class CameraCommandAsyncWorker(
    private val device: PtpUsbDeviceV2,
    private val onEvent: (PtpPacket) -> Unit,
    private val onError: (UsbIoResultEnum) -> Unit = {},
    private val log: (String) -> Unit = {}
) {

    private var job: Job? = null
    private var scope: CoroutineScope? = null

    companion object {
        private const val POLL_DELAY_MS = 50L
        private const val ERROR_BACKOFF_DELAY_MS = 200L
    }

    fun start() {
        // Cancelling first means repeated start() calls never leave two loops reading the same
        // endpoint.
        stop()

        scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        job = scope?.launch {
            log("AsyncWorker 启动: interrupt=0x${device.interruptAddress.toString(16)}")
            // Counts failures since the last successful read; it only feeds the log and never ends
            // the loop.
            var consecutiveError = 0
            while (isActive) {
                if (!device.isOpen) {
                    log("AsyncWorker: device closed, exit")
                    break
                }
                val result = device.readInterrupt(512, 500)
                when (result.result) {
                    UsbIoResultEnum.OK -> {
                        // A null decode result is dropped without logging and polling continues.
                        val packet = PtpCodec.decode(result.bytes)
                        // 类型 4 为 EVENT 包
                        if (packet != null && packet.type == 4) {
                            // This callback runs inside the polling coroutine, so an exception
                            // thrown there ends the loop.
                            onEvent(packet)
                        } else if (packet != null) {
                            // interrupt endpoint 收到非 EVENT 資料：記錄後跳過
                            log("AsyncWorker: 忽略非 EVENT type=${packet.type}")
                        }
                        consecutiveError = 0
                        // 成功接收时适当延迟，避免 CPU 空转
                        delay(POLL_DELAY_MS)
                    }
                    UsbIoResultEnum.TIMEOUT, UsbIoResultEnum.NO_DATA -> {
                        // 正常超时，继续轮询
                        delay(POLL_DELAY_MS)
                    }
                    else -> {
                        consecutiveError += 1
                        onError(result.result)
                        log("AsyncWorker: IO失败 io=${result.result} consecutive=$consecutiveError")
                        // 致命错误立即退出轮询
                        if (result.result.isFatal()) {
                            break
                        }
                        // A non-fatal error waits 200 + 50 = 250 ms before the next read; both
                        // delays are cancellable, so stop() during the wait ends the loop.
                        delay(ERROR_BACKOFF_DELAY_MS)
                        delay(POLL_DELAY_MS)
                    }
                }
            }
        }
    }

    // Cancels the loop and its scope and clears both references; when nothing is running it does
    // nothing.
    fun stop() {
        job?.cancel()
        job = null
        scope?.cancel()
        scope = null
    }
}
