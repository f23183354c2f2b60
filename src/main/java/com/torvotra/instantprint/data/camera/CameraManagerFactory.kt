/*
 * Builds the camera manager for a brand and USB connection mode: CameraRoutePolicy.resolveRuntime
 * picks a CameraRoute, and each route maps to one manager class. It also lists the brands offered
 * for selection.
 */
package com.torvotra.instantprint.data.camera

import android.content.Context
import com.torvotra.instantprint.data.camera.wotu.WotuCameraManager
import com.torvotra.instantprint.util.AppLogger

object CameraManagerFactory {
    /**
     * 按相机品牌与连接模式创建对应的管理器（路由由 CameraRoutePolicy 决定）
     */
    fun createCameraManager(
        context: Context,
        brand: CameraBrand = CameraBrand.SONY,
        mode: UsbConnectionMode = UsbConnectionMode.REMOTE_SHOOT
    ): CameraManager {
        // This when is an expression with no else, so it must cover every CameraRoute value, and a
        // new route will not compile until it gets a branch here.
        return when (CameraRoutePolicy.resolveRuntime(brand, mode)) {
            CameraRoute.PTP -> {
                if (brand == CameraBrand.UNKNOWN) AppLogger.i("未指定品牌 → 通用 PTP 管理器（按 VID 自动识别）")
                WotuCameraManager(context)
            }
            CameraRoute.MTP -> MtpCameraManager(context)
            CameraRoute.CARD_READER -> CardReaderCameraManager(context)
        }
    }

    /**
     * Five brands are offered; PENTAX, OLYMPUS, RICOH, CARD_READER and UNKNOWN are left out.
     */
    fun getSupportedBrands(): List<CameraBrand> {
        return listOf(
            CameraBrand.SONY,
            CameraBrand.CANON,
            CameraBrand.NIKON,
            CameraBrand.FUJIFILM,
            CameraBrand.PANASONIC
        )
    }
}
