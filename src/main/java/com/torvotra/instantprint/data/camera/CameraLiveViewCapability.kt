package com.torvotra.instantprint.data.camera

import com.torvotra.instantprint.data.camera.liveview.LiveViewStatus

import kotlinx.coroutines.flow.StateFlow

/**
 * 相机实时取景能力接口。
 *
 * 取景帧以进程内 StateFlow 暴露。
 */
interface CameraLiveViewCapability {

  /** 当前实时取景状态。 */
  val liveViewStatus: StateFlow<LiveViewStatus>

  /** 最新一帧取景图像；null 表示尚无帧。 */
  val liveViewFrames: StateFlow<ByteArray?>

  /** 帧序号。 */
  val liveViewFrameSeq: StateFlow<Long>

  /** 最近一次取景错误描述（可空）。 */
  val liveViewLastError: StateFlow<String?>

  /** 启动实时取景。 */
  suspend fun startLiveView(): Result<Unit>

  /** 停止实时取景。 */
  suspend fun stopLiveView()

  /** 触发取景对焦。 */
  suspend fun focusLiveView(): Result<Boolean>

  /** 拍摄命令派发之前暂停实时取景。 */
  suspend fun pauseLiveViewForCapture()

  /** 拍摄结束后尝试恢复实时取景。 */
  fun resumeLiveViewAfterCapture()

  /** 是否支持实时取景。 */
  fun supportsLiveView(): Boolean
}
