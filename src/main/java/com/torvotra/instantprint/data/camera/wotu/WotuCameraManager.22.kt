package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.core.ActionRetryType
import com.torvotra.instantprint.data.camera.core.EosTakePictureAction
import com.torvotra.instantprint.data.camera.core.NikonTakePictureAction
import com.torvotra.instantprint.data.camera.core.NikonWaitDeviceReadyAction
import com.torvotra.instantprint.data.camera.core.PtpActionContext
import com.torvotra.instantprint.data.camera.core.PtpCommand
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpDeviceInfo
import com.torvotra.instantprint.data.model.CameraPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Camera manager that runs capture over a PTP executor and picks the shutter sequence by camera
 * brand.
 */
class WotuCameraManager(private val context: Context) : CameraManager,
    CameraBrowseCapability,
    CameraLiveViewCapability,
    CameraPhotoCallbackHost,
    CameraPhotoErrorHost,
    CameraRawFormatHost,
    CameraUsbPermissionHost {
    // -------------------------------------------------------------------------
    // Connection State
    // -------------------------------------------------------------------------
    private var sync: PtpCommandExecutor? = null
    private var deviceInfo: PtpDeviceInfo? = null
    private var currentBrand: CameraBrand? = null

    // 降级方案：设置后拍摄直接交给它处理
    private var fallback: CameraManager? = null

    // -------------------------------------------------------------------------
    // Callbacks
    // -------------------------------------------------------------------------
    override var onPhotoError: ((String) -> Unit)? = null

    /** 在 IO 线程上按相机品牌执行一次拍摄的快门流程。 */
    private suspend fun triggerCaptureInner(): Result<CameraPhoto> = withContext(Dispatchers.IO) {
        // A set fallback takes over capture completely, even when a PTP executor is also
        // connected.
        val wpdFallback = fallback
        if (wpdFallback != null) {
            return@withContext wpdFallback.triggerCapture()
        }
        // With no executor this fails without calling onPhotoError; only the later failure paths
        // report through the callback.
        val ptp = sync ?: return@withContext Result.failure(Exception("相机未连接"))
        // A null brand, like any brand not matched below, takes the default InitiateCapture
        // branch.
        val brand = currentBrand

        if (brand == CameraBrand.SONY) {
            // Sony 两步法：先半按（对焦），再全按（释放快门）
            // 半按：0xD2C1
            val halfShutterCmd = PtpCommand(
                name = "ShutterHalf",
                code = 0x9207,
                params = intArrayOf(0xD2C1, 1),
                dataOut = sdioButtonData(0xD2C1, 0x0002),
                retryType = ActionRetryType.DONT_RETRY
            )
            // The half-press result is only logged, so the full press is sent even when the
            // half-press failed.
            val halfResult = ptp.execute(halfShutterCmd)
            log("Sony 半按: ${halfResult.isSuccess}")

            // 全按：0xD2C2（释放快门）
            val fullShutterCmd = PtpCommand(
                name = "ShutterRelease",
                code = 0x9207,
                params = intArrayOf(0xD2C2, 1),
                dataOut = sdioButtonData(0xD2C2, 0x0002),
                retryType = ActionRetryType.DONT_RETRY
            )
            val fullResult = ptp.execute(fullShutterCmd)

            // Success depends on the full press alone. Both Sony commands are DONT_RETRY, so a
            // failure here returns at once.
            if (fullResult.isSuccess) {
                Result.success(CameraPhoto(
                    id = "capture_${System.currentTimeMillis()}",
                    filePath = "capture.jpg",
                    timestamp = System.currentTimeMillis()
                ))
            } else {
                val reason = "0x9207 快门被拒"
                onPhotoError?.invoke(reason)
                Result.failure(Exception(reason))
            }
        } else if (brand == CameraBrand.CANON) {
            val eosAction = EosTakePictureAction(deviceInfo)
            var r = eosAction.execute(
                PtpActionContext(
                    executor = ptp,
                    log = { t -> log(t, "CAPTURE") }
                )
            )
            // 快门写入失败且 IO 错误可重试：先做一次软恢复，再只重发一次快门。
            if (!r.success && r.error?.contains("command write failed") == true && r.io.isRetryable()) {
                // A recovery exception becomes a log string, so the single resend still happens
                // when soft recovery throws.
                val softResult = runCatching { ptp.recoverPipeSoft("快门写失败 " + r.io) }
                    .getOrElse { e -> "软恢复异常（已忽略）: ${e.message}" }
                log("快门写入失败（io=${r.io}）⇒ $softResult，重发一次（相机未收到，不会多拍）", "WARNING")
                // There is only one resend, with a fresh action. A second failure falls through to
                // the failure branch below.
                r = EosTakePictureAction(deviceInfo).execute(
                    PtpActionContext(
                        executor = ptp,
                        log = { t -> log(t, "CAPTURE") }
                    )
                )
            }
            if (r.success) {
                Result.success(CameraPhoto(
                    id = "capture_${System.currentTimeMillis()}",
                    filePath = "capture.jpg",
                    timestamp = System.currentTimeMillis()
                ))
            } else {
                // The callback text names the action; the returned exception message leaves the
                // name out.
                val reason = "拍摄失败(EosTakePicture) stage=${r.stage} ${r.error}"
                onPhotoError?.invoke(reason)
                Result.failure(Exception("拍摄失败 stage=${r.stage} ${r.error}"))
            }
        } else if (brand == CameraBrand.NIKON) {
            val nikonTake = NikonTakePictureAction(deviceInfo)
            val r = nikonTake.execute(
                PtpActionContext(
                    executor = ptp,
                    log = { t -> log(t, "CAPTURE") }
                )
            )
            if (r.success) {
                // usedOpcode is read after execute, so it reports the opcode this capture actually
                // sent.
                log("Nikon 快门已接受 0x${nikonTake.usedOpcode.toString(16)}", "SUCCESS")
                // 拍摄完成后等 Nikon 设备就绪；超时只记日志不阻塞。
                val waitReady = NikonWaitDeviceReadyAction(deviceInfo)
                waitReady.execute(
                    PtpActionContext(
                        executor = ptp,
                        log = { t -> log(t, "CAPTURE") }
                    )
                )
                // A ready-wait timeout is logged only; the capture still counts as a success.
                if (waitReady.timedOut) {
                    log("Nikon 设备就绪超时，仍继续后续流程（不阻塞 UI）", "WARNING")
                }
                // Every success returns the fixed filePath "capture.jpg". The id and timestamp
                // read the clock separately, so they can differ by a millisecond.
                Result.success(CameraPhoto(
                    id = "capture_${System.currentTimeMillis()}",
                    filePath = "capture.jpg",
                    timestamp = System.currentTimeMillis()
                ))
            } else {
                val reason = "拍摄失败(NikonTakePicture) stage=${r.stage} ${r.error}"
                onPhotoError?.invoke(reason)
                Result.failure(Exception("拍摄失败 stage=${r.stage} ${r.error}"))
            }
        } else {
            // 默认：InitiateCapture
            val initCmd = PtpCommand(
                name = "InitiateCapture",
                code = 0x100E,
                params = intArrayOf(0xFFFFFFFFu.toInt(), 0x00000000),
                retryType = ActionRetryType.RETRY
            )
            // Unlike the Sony commands, InitiateCapture is marked RETRY, so the executor may
            // resend it.
            val result = ptp.execute(initCmd)
            if (result.isSuccess) {
                Result.success(CameraPhoto(id = "capture_${System.currentTimeMillis()}", filePath = "capture.jpg", timestamp = System.currentTimeMillis()))
            } else {
                val reason = "拍摄失败(${initCmd.name}) io=${result.io} resp=${result.responseCode}"
                onPhotoError?.invoke(reason)
                Result.failure(Exception("拍摄失败 io=${result.io} resp=${result.responseCode}"))
            }
        }
    }

}
