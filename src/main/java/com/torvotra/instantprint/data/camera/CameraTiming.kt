package com.torvotra.instantprint.data.camera

/**
 * USB 相机通讯时序参数集中管理
 */
object CameraTiming {

    /** 单条 PTP 命令超时 */
    const val PTP_COMMAND_TIMEOUT_MS: Long = 3000L

    /** 高优先级 PTP 命令超时 */
    const val PTP_COMMAND_TIMEOUT_HIGH_PRIORITY_MS: Long = 1000L

    // ── 轮询与 UI 刷新节流 ──────────────────────────────────────────────────

    /** USB 事件轮询间隔 */
    const val EVENT_CHECK_INTERVAL_MS: Long = 500L

    /** 无相机连接时的循环间隔 */
    const val NO_CAMERA_INTERVAL_MS: Long = 1000L

    /** USB 连接检测的执行节流 */
    const val USB_CONNECTIVITY_CHECK_INTERVAL_MS: Long = 1000L

    /** 无请求时的空转间隔 */
    const val NO_REQUEST_INTERVAL_MS: Long = 200L

    /** 列表刷新节流间隔 */
    const val LIST_REFRESH_THROTTLE_MS: Long = 300L

    /** USB 同步阶段 UI 更新节流间隔 */
    const val SYNC_REFRESH_THROTTLE_MS: Long = 500L

    // ── 空扫描兜底重试 ──────────────────────────────────────────────────────

    /** 扫描结果为空时，重试前的延迟 */
    const val SCAN_EMPTY_RETRY_DELAY_MS: Long = 800L

    /** 空扫描兜底重试最大次数（与 SCAN_EMPTY_RETRY_DELAY_MS 配合使用） */
    const val SCAN_EMPTY_RETRY_COUNT: Int = 1
}
