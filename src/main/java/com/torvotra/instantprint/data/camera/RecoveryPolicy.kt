package com.torvotra.instantprint.data.camera

/**
 * 【相机可靠性评估】"无弹窗快速恢复"的决策入口。
 *
 * 本策略把"恢复"按【故障层】分级，并识别"本来就健康"的幂等自检：
 * - 全健康幂等：会话+传输+照片检测三层都活 → 直接 [Action.IDEMPOTENT_SKIP]。
 * - 会话/传输活、仅照片检测缺失：原地补启事件轮询 [Action.LOCAL_REPAIR_REPAIR_POLLING]，不重建。
 * - 其余：[Action.REBUILD] 完整重建。
 * - 进行中短路：[Action.CONNECT_IN_FLIGHT_SKIP] 直接跳过。
 *
 * 纯 object + 纯 decide 函数（零 Android 依赖），便于用状态矩阵做单测。
 */
object RecoveryPolicy {

    /** 回前台重扫时采集的瞬时状态快照。 */
    data class Input(
        /** 是否已有 USB 连接会话记录。 */
        val sessionActive: Boolean,
        /** USB 传输连接是否活着。 */
        val transportAlive: Boolean,
        /** 照片检测（事件轮询+监听）是否活着。 */
        val photoDetectionAlive: Boolean,
        /** 当前可见的在线兼容相机数量；仅 == 1 时才补启轮询/重建（避免多相机误连）。 */
        val onlineCompatibleCount: Int,
        /** 是否已对目标设备取得 USB 权限；无权限交给权限流程。 */
        val hasPermission: Boolean,
        /** 是否已有连接在途；在途时直接 [Action.CONNECT_IN_FLIGHT_SKIP]。 */
        val connectInFlight: Boolean = false,
    )

    /**
     * 回前台/去抖收敛后该执行的动作。
     *
     * - [IDEMPOTENT_SKIP]：会话+传输+照片检测三层都活 → 什么也不做。
     * - [LOCAL_REPAIR_REPAIR_POLLING]：会话+传输都活，仅照片检测缺失 → 只补启事件轮询，不重建。
     * - [REBUILD]：陈旧实例 / 底层已死 / 会话不存在 → 完整重建。
     * - [DEFER_TO_PERMISSION]：目标设备未取得权限 → 交由权限流程。
     * - [SKIP_AMBIGUOUS_OR_ABSENT]：在线兼容相机数 ≠ 1 → 不猜，跳过。
     * - [CONNECT_IN_FLIGHT_SKIP]：已有连接在途 → 跳过。
     */
    enum class Action {
        /**
         * Priority comes from the check order in decide, not from this declaration order.
         */
        IDEMPOTENT_SKIP,
        LOCAL_REPAIR_REPAIR_POLLING,
        REBUILD,
        DEFER_TO_PERMISSION,
        SKIP_AMBIGUOUS_OR_ABSENT,
        CONNECT_IN_FLIGHT_SKIP,
    }

    /** 执行上述 [Action] 后的实际结果，只描述"实际发生了什么"，不参与决策。 */
    enum class Outcome {
        SKIPPED,            // 幂等自检，零开销
        REPAIRED_POLLING,   // 照片检测缺失，就地补启轮询（不重连）
        REBUILT,            // 完整重建
        /**
         * The only failure value here; every other outcome reports a completed or skipped action.
         */
        REBUILD_FAILED,     // 判要重建但重建失败
        DEFERRED_TO_PERMISSION, // 无权限：交给权限流程，本次不重建
    }

    /**
     * 纯函数判定入口：只读输入 → 返回动作。顺序即优先级：
     *  1. 连接在途 → 跳过。
     *  2. 会话+传输+照片检测三层都活 → 幂等 SKIP。
     *  3. 在线兼容相机数 ≠ 1 → 不猜，跳过。
     *  4. 无权限 → DEFER：交权限流程。
     *  5. 会话+传输活但照片检测灭 → LOCAL_REPAIR：就地补启轮询（不重连）。
     *  6. 其余 → REBUILD。
     */
    fun decide(input: Input): Action {
        // 1) 进行中：直接跳过。
        if (input.connectInFlight) return Action.CONNECT_IN_FLIGHT_SKIP
        // 2) 全健康幂等：会话+传输+照片检测三层都活。
        if (input.sessionActive && input.transportAlive && input.photoDetectionAlive) {
            // Checked before the camera count and permission, so a fully healthy session is
            // skipped even with zero or several cameras visible or permission missing; moving it
            // later would return SKIP_AMBIGUOUS_OR_ABSENT or DEFER_TO_PERMISSION for a working
            // link.
            return Action.IDEMPOTENT_SKIP
        }
        // 3) 单相机前置：非 1 台不猜（多台=误连风险，0 台=无相机）。
        if (input.onlineCompatibleCount != 1) return Action.SKIP_AMBIGUOUS_OR_ABSENT
        // 4) 无权限：交给权限流程，不能在普通回前台重扫里重建 session。
        if (!input.hasPermission) return Action.DEFER_TO_PERMISSION
        // 5) 会话+传输活但照片检测灭（三层全活已在 2) 返回）→ 补启轮询（不重连）。
        if (input.sessionActive && input.transportAlive) return Action.LOCAL_REPAIR_REPAIR_POLLING
        // 6) 其余（会话/传输死、无会话）→ 完整重建。
        return Action.REBUILD
    }

    /** 文档/日志辅助（不参与决策）。 */
    fun describe(action: Action): String = when (action) {
        // This when is exhaustive, so a new Action does not compile until it gets a text here.
        Action.IDEMPOTENT_SKIP -> "相机已连接且底层健康，跳过重复连接请求"
        Action.LOCAL_REPAIR_REPAIR_POLLING -> "会话健康但照片检测链路缺失，就地补启事件轮询（不重建）"
        Action.REBUILD -> "需要完整重建（陈旧实例 / 底层已死 / 会话不存在）"
        Action.DEFER_TO_PERMISSION -> "回前台重扫：设备无权限，交由权限流程"
        Action.SKIP_AMBIGUOUS_OR_ABSENT -> "回前台重扫：无法唯一确定在线兼容相机，跳过"
        Action.CONNECT_IN_FLIGHT_SKIP -> "已有连接任务在途，跳过回前台健康检查（避免两条连接抢 USB 管道）"
    }
}
