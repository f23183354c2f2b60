/*
 * Carries the bytes returned for a level request, with the requested and actual level, a cache
 * flag and the time taken; isDegraded compares the two levels' numeric values.
 */
package com.torvotra.instantprint.data.camera

/**
 * 相机分级取数的结果。
 *
 * [actualLevel] 为相机实际提供的档位，可能低于 [requestedLevel]。
 */
class CameraLevelResult(
  val requestedLevel: CameraObjectLevel,
  val actualLevel: CameraObjectLevel,
  val bytes: ByteArray,
  val fromCache: Boolean = false,
  val costMs: Long = 0L
) {
  /** 是否为降级返回（实际档位 level 数值 < 请求档位 level 数值）。 */
  val isDegraded: Boolean get() = actualLevel.level < requestedLevel.level

  /**
   * Read from bytes on each access; an empty array gives 0.
   */
  val byteSize: Int get() = bytes.size

  /**
   * Shows labels and byte count only, never the byte contents.
   */
  override fun toString(): String =
    "CameraLevelResult(req=${requestedLevel.label}, actual=${actualLevel.label}, " +
      "size=${bytes.size}, cache=$fromCache, cost=${costMs}ms)"
}
