package com.torvotra.instantprint.data.camera.wotu

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import com.torvotra.instantprint.data.camera.CameraBrand
import com.torvotra.instantprint.data.camera.CameraBrowseCapability
import com.torvotra.instantprint.data.camera.CameraLiveViewCapability
import com.torvotra.instantprint.data.camera.CameraManager
import com.torvotra.instantprint.data.camera.CameraModelMapper
import com.torvotra.instantprint.data.camera.CameraPhotoCallbackHost
import com.torvotra.instantprint.data.camera.CameraPhotoErrorHost
import com.torvotra.instantprint.data.camera.CameraRawFormatHost
import com.torvotra.instantprint.data.camera.CameraUsbPermissionHost
import com.torvotra.instantprint.data.camera.CameraVendorIds
import com.torvotra.instantprint.data.camera.DiscoveredCamera
import com.torvotra.instantprint.data.camera.core.FujiPathRouter
import com.torvotra.instantprint.data.camera.core.PtpActionContext
import com.torvotra.instantprint.data.camera.core.PtpCommandExecutor
import com.torvotra.instantprint.data.camera.core.PtpDeviceInfo
import com.torvotra.instantprint.data.camera.core.PtpResult
import com.torvotra.instantprint.data.camera.core.PtpUsbDeviceV2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class WotuCameraManager(
    private val usbManager: UsbManager,
    private val _discoveredCameras: MutableStateFlow<List<DiscoveredCamera>>
) : CameraManager, CameraBrowseCapability, CameraLiveViewCapability, CameraPhotoCallbackHost,
    CameraPhotoErrorHost, CameraRawFormatHost, CameraUsbPermissionHost {

    internal var device: PtpUsbDeviceV2? = null
    internal var deviceInfo: PtpDeviceInfo? = null
    private var fallback: CameraManager? = null
    private var fujiPtpMode: Boolean = false

    private fun applyDeviceInfo(devInfo: PtpResult, brand: CameraBrand) {
        // A failed GetDeviceInfo returns before any assignment, so deviceInfo and fujiPtpMode keep
        // whatever values they had before.
        if (!devInfo.isSuccess) {
            log("GetDeviceInfo 忽略失败 io=${devInfo.io}", "WARNING")
            return
        }
        val info = PtpDeviceInfo.parse(devInfo.data)
        // This is assigned before the null check, so a parse failure clears any earlier device
        // info to null.
        deviceInfo = info
        if (info != null) {
            val formats = info.imageFormats.map { "0x" + it.toInt().toString(16) }
            log(
                "DeviceInfo: ops=${info.operationsSupported.size} events=${info.eventsSupported.size} formats=$formats vendor=${info.vendorExtensionDesc}",
                "INFO"
            )
            // Only Fujifilm updates fujiPtpMode; other brands leave the previous value in place.
            if (brand == CameraBrand.FUJIFILM) {
                // Fuji 仅在 PTP 联机模式下走 PTP/JPEG 通路
                fujiPtpMode = FujiPathRouter.detectUsbMode(info) == FujiPathRouter.UsbMode.PTP_TETHER
                log(
                    "Fuji USB 模式判定(${FujiPathRouter.detectUsbMode(info)}): " +
                        if (fujiPtpMode) "PTP/JPEG 可用" else "未发现 0x3801 JPEG（可能大容量存储模式）"
                )
            }
            return
        }
        log("DeviceInfo 解析失败（长度=${devInfo.data.size}）", "WARNING")
    }

    internal fun actionCtx(executor: PtpCommandExecutor) = PtpActionContext(device, executor) { log(it) }

    override suspend fun discoverCameras(): Result<List<DiscoveredCamera>> = withContext(Dispatchers.IO) {
        // Any exception becomes Result.failure and leaves the published list unchanged.
        try {
            val results = mutableListOf<DiscoveredCamera>()
            usbManager.deviceList.values.forEach { dev ->
                if (isPtpDevice(dev)) {
                    val brand = CameraVendorIds.brandOf(dev.vendorId)
                    val resolvedName = CameraModelMapper.resolveCanonDisplayName(brand, dev.productName, dev.productId)
                    results.add(DiscoveredCamera("usb_${dev.deviceId}", resolvedName, brand, resolvedName, "USB Connected", 0))
                }
            }
            // 大容量存储兜底：未发现 PTP 设备时列出读卡器等存储设备。
            if (results.isEmpty()) {
                // Card readers are listed only when no PTP camera was found; with both attached,
                // storage devices are hidden.
                usbManager.deviceList.values.forEach { dev ->
                    if (isMassStorageDevice(dev)) {
                        val name = dev.productName ?: "USB 读卡器/相机存储"
                        results.add(
                            DiscoveredCamera("usb_${dev.deviceId}", name, CameraBrand.CARD_READER, dev.productName ?: "", "USB Connected", 0)
                        )
                    }
                }
                if (results.isNotEmpty()) log("识别到大容量存储设备 ${results.size} 个（CardReader 通路）")
            }
            // The list is replaced even when empty, so cameras that were unplugged disappear from
            // observers.
            _discoveredCameras.value = results
            log("扫描完成，找到 ${results.size} 个设备")
            Result.success(results)
        } catch (e: Exception) { Result.failure(e) }
    }

    override fun getUsbDeviceForPermission(camera: DiscoveredCamera): UsbDevice? {
        return findDevice(camera)
    }

    override fun hasUsbPermission(camera: DiscoveredCamera): Boolean {
        val ff = fallback
        // Once a fallback is set, it decides permission; a fallback that is not a
        // CameraUsbPermissionHost always reports false.
        if (ff != null) return (ff as? CameraUsbPermissionHost)?.hasUsbPermission(camera) ?: false
        val dev = findDevice(camera) ?: return false
        return usbManager.hasPermission(dev)
    }

    private fun findDevice(camera: DiscoveredCamera): UsbDevice? {
        // Ids have the form "usb_<deviceId>"; a non-numeric suffix, or a device no longer
        // attached, gives null.
        val devId = camera.id.removePrefix("usb_").toIntOrNull() ?: return null
        return usbManager.deviceList.values.find { it.deviceId == devId }
    }

    private fun isMassStorageDevice(dev: UsbDevice): Boolean {
        for (i in 0 until dev.interfaceCount) {
            val iface = dev.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_MASS_STORAGE) return true
        }
        return false
    }

    private fun isPtpDevice(dev: UsbDevice): Boolean {
        for (i in 0 until dev.interfaceCount) {
            val iface = dev.getInterface(i)
            if (iface.interfaceClass == UsbConstants.USB_CLASS_STILL_IMAGE || iface.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                // Vendor-specific interfaces count only for a known camera brand, so other
                // vendor-class gadgets are not listed as cameras.
                if (CameraVendorIds.brandOf(dev.vendorId) != CameraBrand.UNKNOWN) return true
            }
        }
        return false
    }
}
