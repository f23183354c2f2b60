/*
 * Declares what a camera backend provides: connection and discovery state as StateFlows, and
 * suspend calls returning Result for listing, downloading, capturing and image data. Default
 * bodies report capture as supported and send thumbnail and preview requests to getThumbnail. They
 * also skip foreground recovery and ignore the release and listener calls, so a backend must
 * supply only the abstract members.
 */
package com.torvotra.instantprint.data.camera

import com.torvotra.instantprint.data.camera.core.ConnectionTier
import com.torvotra.instantprint.data.model.CameraPhoto

import kotlinx.coroutines.flow.StateFlow

interface CameraManager {
  /** 连接状态流 */
  val connectionState: StateFlow<CameraConnectionState>

  /** 已发现的相机列表流 */
  val discoveredCameras: StateFlow<List<DiscoveredCamera>>

  /** 发现可用相机 */
  suspend fun discoverCameras(): Result<List<DiscoveredCamera>>

  /** 连接相机 */
  suspend fun connectToCamera(camera: DiscoveredCamera): Result<Unit>

  /** 断开连接 */
  suspend fun disconnect()

  /** 获取相机照片列表 */
  suspend fun getPhotoList(): Result<List<CameraPhoto>>
  
  /** 下载单张照片 */
  suspend fun downloadPhoto(
    photo: CameraPhoto,
    onProgress: (progress: Int) -> Unit = {}
  ): Result<String>
  
  /** 远程触发拍摄 */
  suspend fun triggerCapture(): Result<CameraPhoto>
  
  /** 当前后端是否支持远程拍摄，默认 true。 */
  fun supportsCapture(): Boolean = true

  /**
   * 获取分级对象数据。
   *  - [CameraObjectLevel.THUMBNAIL] / [CameraObjectLevel.PREVIEW] → 默认实现返回缩略图；
   *  - [CameraObjectLevel.LIST]      → 不含图像字节，返回 failure；
   *  - [CameraObjectLevel.ORIGINAL]  → 原图需经 [downloadPhoto] 落盘获取，返回 failure。
   */
  suspend fun getObjectData(photo: CameraPhoto, level: CameraObjectLevel): Result<ByteArray> =
    when (level) {
      // Unless overridden, PREVIEW returns the same thumbnail bytes as THUMBNAIL, so callers
      // cannot tell the two apart by content.
      CameraObjectLevel.THUMBNAIL, CameraObjectLevel.PREVIEW -> getThumbnail(photo)
      CameraObjectLevel.LIST -> Result.failure(UnsupportedOperationException("L0 列表档位不含图像字节"))
      // The when has no else branch, so adding a level to CameraObjectLevel stops this compiling
      // until a branch is added here.
      CameraObjectLevel.ORIGINAL -> Result.failure(
        UnsupportedOperationException("L3 原图请使用 downloadPhoto 落盘获取")
      )
    }

  /** 日志回调，供上层组件写入日志。 */
  var logCallback: ((tag: String, message: String) -> Unit)?

  /** 获取照片缩略图数据 */
  suspend fun getThumbnail(photo: CameraPhoto): Result<ByteArray>

  /** 立即释放连接，默认空实现。 */
  fun releaseImmediate() {}

  /** 前台恢复时的重连入口，默认返回 SKIPPED。 */
  suspend fun onAppReturnToForeground(connectInFlight: Boolean = false): RecoveryPolicy.Outcome =
    RecoveryPolicy.Outcome.SKIPPED

  /** 设置连接丢失回调 */
  fun setConnectionLostListener(listener: (stableId: String) -> Unit) {}

  /** 设置连接层级回调 */
  fun setConnectionTierListener(listener: (level: ConnectionTier) -> Unit) {}

  /** 设置连接诊断提示回调 */
  fun setConnectionHintListener(listener: (text: String) -> Unit) {}

  /** 原图上传成功后是否在本机保留副本，默认 false。 */
  val keepLocalAfterUpload: Boolean get() = false
}
