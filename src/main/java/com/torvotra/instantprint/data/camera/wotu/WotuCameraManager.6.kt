package com.torvotra.instantprint.data.camera.wotu

import android.content.Context
import android.hardware.usb.UsbDevice
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraConnectionState
import com.torvotra.instantprint.data.camera.CameraDiagnosticReporter
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraPhase
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.CardReaderCameraManager
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.camera.core.ActionResult
import com.torvotra.instantprint.data.camera.core.CameraConnectionStatusEnum
import com.torvotra.instantprint.data.camera.core.CanonBootstrapAction
import com.torvotra.instantprint.data.camera.core.FujiBootstrapAction
import com.torvotra.instantprint.data.camera.core.FujiPathRouter
import com.torvotra.instantprint.data.camera.core.NikonBootstrapAction
import com.torvotra.instantprint.data.camera.core.NikonObjectPropsCache
import com.torvotra.instantprint.data.camera.core.PanasonicBootstrapAction
import com.torvotra.instantprint.data.camera.core.PtpActionContext
import com.torvotra.instantprint.data.camera.core.PtpDeviceInfo
import com.torvotra.instantprint.data.camera.core.SonyCheckMTPModeAction
import com.torvotra.instantprint.data.camera.core.SonyFiveStepBootstrapAction
import com.torvotra.instantprint.data.camera.core.SonyStorageDest
import com.torvotra.instantprint.data.camera.core.SonyStorageDestCheckAction
import com.torvotra.instantprint.data.camera.core.event.CameraEventRouter
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Connects over PTP and runs a brand-specific bootstrap; Fujifilm cameras can switch to a
 * card-reader manager when PTP fails.
 */
class WotuCameraManager(private val context: Context) : CameraManager,
    CameraBrowseCapability,
    CameraLiveViewCapability,
    CameraPhotoCallbackHost,
    CameraPhotoErrorHost,
    CameraRawFormatHost,
    CameraUsbPermissionHost {

    private var connectedDevice: UsbDevice? = null
    private var fallback: CameraManager? = null
    private var deviceInfo: PtpDeviceInfo? = null
    /**
     * Set to true only by the Sony branch, when the storage destination reads as camera-only or
     * PC-only.
     */
    private var saveDestNotConfigured = false
    private val _connectionState = MutableStateFlow(CameraConnectionState())
    private val router = CameraEventRouter()
    private val nikonPropsCache = NikonObjectPropsCache()

    private suspend fun tryFujiPathFallback(camera: DiscoveredCamera, reason: String): Boolean {
        // Only Fujifilm gets a second path; other brands return false straight away.
        if (camera.brand != CameraBrand.FUJIFILM) return false
        val path = FujiPathRouter.route(false)
        log("Fuji 通路切换判定: PTP 失败($reason) ⇒ ${path.name}", "INFO")
        // Any route other than MASS_STORAGE leaves the PTP failure as the result.
        if (path != FujiPathRouter.Path.MASS_STORAGE) return false
        return tryFujiCardReaderFallback(camera)
    }

    /**
     * Returns true only when the card-reader manager connects; its exceptions become false, so
     * callers see no throw.
     */
    private suspend fun tryFujiCardReaderFallback(camera: DiscoveredCamera): Boolean {
        return try {
            log("Fuji PTP 失败，尝试大容量存储（CardReader）双通路...", "WARNING")
            val crm = CardReaderCameraManager(context)
            val r = crm.connectToCamera(camera)
            if (r.isSuccess) {
                // From here the card-reader manager is kept as the fallback, and its photo
                // callbacks take the values this manager holds now.
                fallback = crm
                (crm as? CameraPhotoCallbackHost)?.let {
                    it.onPhotoCaptured = onPhotoCaptured
                    it.onPhotoPreviewCaptured = onPhotoPreviewCaptured
                }
                router.onStatusChanged(CameraConnectionStatusEnum.ACTIVATED, "fuji card reader")
                _connectionState.value = CameraConnectionState(connected = true, camera = camera, phase = CameraPhase.WORKING)
                log("✓ Fuji 已切换 CardReader 通路", "SUCCESS")
                true
            } else {
                log("Fuji CardReader 也失败: ${r.exceptionOrNull()?.message}", "ERROR")
                false
            }
        } catch (e: Exception) {
            log("Fuji CardReader 降级异常: ${e.message}", "ERROR")
            false
        }
    }

    /** 失败统一收口（诊断 + 异常码 201201 + 状态 + cleanup + exception） */
    private fun fail(camera: DiscoveredCamera, msg: String): Result<Unit> {
        cleanup()
        // A plain substring test on the message picks the outcome: "bootstrap" reports
        // PTP_NOT_SUPPORT and MODE_NOT_SUPPORTED, anything else reports ERROR.
        val isBootstrap = msg.contains("bootstrap")
        router.onStatusChanged(
            if (isBootstrap) CameraConnectionStatusEnum.PTP_NOT_SUPPORT else CameraConnectionStatusEnum.ERROR, msg
        )
        _connectionState.value = CameraConnectionState(
            connected = false,
            camera = camera,
            error = msg,
            phase = if (isBootstrap) CameraPhase.MODE_NOT_SUPPORTED else CameraPhase.ERROR
        )
        log("✗ 连接失败: $msg", "ERROR")
        // Reporter failures are swallowed, so the caller still gets Result.failure carrying msg.
        try {
            CameraDiagnosticReporter.report(
                201201,
                message = "${camera.brand} ${camera.name}: $msg"
            )
        } catch (_: Exception) { /* 诊断不影响主流程 */ }
        return Result.failure(Exception(msg))
    }

    // --- brand bootstrap dispatcher（构造注入 deviceInfo） ------------

    private suspend fun bootstrap(brand: CameraBrand, ctx: PtpActionContext): ActionResult {
        // Brands with no case here get a generic ok result and skip any vendor setup.
        return when (brand) {
            CameraBrand.SONY -> {
                // 判据：vendorExtensionDesc 含 "Sony PTP Extensions" → 已在 PC 模式，直接跑五步；
                // 否则先发一次 Check MTP（0x9207/F012）切 PC 模式，等 1.5 秒后再跑五步。
                val vendorDesc = deviceInfo?.vendorExtensionDesc.orEmpty()
                // An exact substring match counts as already being in PC mode, so the extra mode
                // switch and the 1.5 s wait are skipped.
                if (vendorDesc.contains("Sony PTP Extensions")) {
                    log("Sony 强判据通过: vendorExtensionDesc='Sony PTP Extensions'")
                } else {
                    log("Sony 未检测到 PTP Extensions（vendorDesc='$vendorDesc'），先发 0x9207/F012 切 PC 模式", "WARNING")
                    SonyCheckMTPModeAction().execute(ctx)
                    // This gives the camera 1500 ms to change mode before the five steps start.
                    delay(1500)
                }
                // 跑五步 bootstrap；失败则发 0x9207/F012 Check MTP 切模式
                var bootstrapRes = SonyFiveStepBootstrapAction().execute(ctx)
                if (!bootstrapRes.success) {
                    log("Sony 五步失败，尝试 0x9207+F012 请求切 PC 模式...", "WARNING")
                    SonyCheckMTPModeAction().execute(ctx)
                    delay(1500)
                }
                if (!bootstrapRes.success) return bootstrapRes
                val destCheck = SonyStorageDestCheckAction()
                val destRes = destCheck.execute(ctx)
                // A camera-only or PC-only destination does not fail the connection; it only
                // raises the flag and the status.
                if (destRes.success && destCheck.lastDest in setOf(
                        SonyStorageDest.CAMERA_ONLY, SonyStorageDest.PC_ONLY)) {
                    saveDestNotConfigured = true
                    router.onStatusChanged(
                        CameraConnectionStatusEnum.STILL_IMAGE_SAVE_DESTINATION_NOT_CONFIGURED, "sony dest"
                    )
                }
                bootstrapRes
            }
            // The product id falls back to 0 when no USB device is held.
            CameraBrand.CANON -> CanonBootstrapAction(deviceInfo, connectedDevice?.productId ?: 0).execute(ctx)
            CameraBrand.NIKON -> NikonBootstrapAction(deviceInfo, nikonPropsCache).execute(ctx)
            CameraBrand.FUJIFILM -> FujiBootstrapAction(deviceInfo).execute(ctx)
            CameraBrand.PANASONIC -> PanasonicBootstrapAction().execute(ctx)
            else -> ActionResult.ok("GenericBootstrap")
        }
    }

    // Without device info every operation is assumed supported
    private fun supports(op: Int): Boolean = deviceInfo?.supportsOperation(op) ?: true
}
