/*
 * Defines a fixed registry of thirteen camera diagnostic groups. Each group bundles a set of
 * numeric codes with counting settings (threshold, windowMs, cooldownMs), a minimum level, a
 * display severity, and the title and solution text shown to the user. Single-shot groups use
 * threshold 1 with windowMs 0. The rest need 2 hits inside a 30 s, 60 s or 120 s window. Every
 * cooldown is 5 minutes except G13, which uses 10. G7 and G9 are TOAST groups with an empty title.
 * The index behind groupOf is built only from all, so a group left out of all is never matched by
 * code.
 */
package com.torvotra.instantprint.data.camera

/** 相机诊断分组注册表。 */
object CameraDiagnosticGroups {

    // ===== 一、连接类 =====

    /** G1 连接异常 */
    val CONNECTION_ERROR = CameraDiagnosticGroup(
        id = "G1",
        codes = setOf(
            201101,
            201201,
            201202,
            201205,
        ),
        threshold = 1, windowMs = 0L, cooldownMs = 5 * 60_000L,
        minLevel = DiagnosticLevel.ERROR, severity = DiagnosticSeverity.ALERT,
        title = "连接异常",
        solution = """
            1. 检查数据线是否插紧，尝试更换数据线或接口
            2. 确认相机已开机，且 USB 模式设置为 PTP/MTP
            3. 关闭手机上其他可能占用相机的应用
            4. 如仍无法连接请重启双方设备
        """.trimIndent(),
    )

    /** G2 通信异常 */
    val COMMUNICATION_ERROR = CameraDiagnosticGroup(
        id = "G2",
        codes = setOf(
            202601,
            202602,
            202501,
            201209,
            201206,
            201208,
            203101,
            203201,
        ),
        // 30 秒窗口内累计 2 次才报
        threshold = 2, windowMs = 30_000L, cooldownMs = 5 * 60_000L,
        minLevel = DiagnosticLevel.ERROR, severity = DiagnosticSeverity.ALERT,
        title = "通信异常",
        solution = """
            1. 拔掉数据线，关闭相机等待 5 秒后重新开机
            2. 重新连接，连接过程中请勿操作相机
            3. 如持续异常请更换数据线重试
        """.trimIndent(),
    )

    // ===== 二、存储空间 =====

    /** G3 存储卡异常（warn 级）*/
    val STORAGE_CARD_ERROR = CameraDiagnosticGroup(
        id = "G3",
        codes = setOf(
            204101,
            204102,
            204103,
        ),
        threshold = 1, windowMs = 0L, cooldownMs = 5 * 60_000L,
        minLevel = DiagnosticLevel.WARN, severity = DiagnosticSeverity.ALERT,
        title = "存储卡异常",
        solution = """
            1. 关闭相机后取出存储卡，重新插入确保接触良好
            2. 确认存储卡能在相机中正常读取照片
            3. 如仍异常，尝试用电脑检查存储卡是否损坏
            4. 如相机提示影像数据库错误，可在相机内执行修复或格式化该卡后再使用
        """.trimIndent(),
    )

    /** G4 本地空间不足 */
    val LOCAL_STORAGE_FULL = CameraDiagnosticGroup(
        id = "G4",
        codes = setOf(
            205101,
            205102,
        ),
        threshold = 1, windowMs = 0L, cooldownMs = 5 * 60_000L,
        minLevel = DiagnosticLevel.WARN, severity = DiagnosticSeverity.ALERT,
        title = "存储空间不足",
        solution = """
            1. 清理手机存储空间（建议预留 2GB 以上）
            2. 删除不需要的照片、视频或应用释放空间
            3. 传输完成后可在设置中清理应用缓存
        """.trimIndent(),
    )

    // ===== 三、网络 =====

    /** G5 网络连接异常 */
    val NETWORK_ERROR = CameraDiagnosticGroup(
        id = "G5",
        codes = setOf(
            208101,
            208201,
        ),
        // 120 秒窗口内累计 2 次才报
        threshold = 2, windowMs = 120_000L, cooldownMs = 5 * 60_000L,
        minLevel = DiagnosticLevel.ERROR, severity = DiagnosticSeverity.ALERT_WITH_EXPORT,
        title = "网络连接异常",
        solution = """
            1. 检查 WiFi 连接是否稳定
            2. 如使用 VPN 请关闭后重试
            3. 关闭其他占用网络的应用
            4. 尝试切换到更稳定的网络
        """.trimIndent(),
    )

    // ===== 四、传输链路 =====

    /** G6 文件读取异常 */
    val FILE_READ_ERROR = CameraDiagnosticGroup(
        id = "G6",
        codes = setOf(
            202101,
            202201,
            202301,
            202401,
            205206,
            205104,
        ),
        threshold = 2, windowMs = 60_000L, cooldownMs = 5 * 60_000L,
        minLevel = DiagnosticLevel.ERROR, severity = DiagnosticSeverity.ALERT,
        title = "文件读取异常",
        solution = """
            1. 确认相机电量充足（建议 50% 以上）
            2. 重新连接相机后重试
            3. 如为单张失败，可跳过该文件继续传输
        """.trimIndent(),
    )

    /** G7 文件格式不支持（仅 toast）*/
    val FILE_FORMAT_UNSUPPORTED = CameraDiagnosticGroup(
        id = "G7",
        codes = setOf(
            207101,
            207102,
            207103,
        ),
        threshold = 1, windowMs = 0L, cooldownMs = 5 * 60_000L,
        minLevel = DiagnosticLevel.ERROR, severity = DiagnosticSeverity.TOAST,
        title = "",
        solution = "该文件格式不受支持、已损坏或超出大小上限\n" +
            "支持格式：JPG/PNG/MP4；单个视频上限 4GB\n" +
            "建议在相机中确认文件可正常查看后重试，或改用读卡器传输",
    )

    /** G8 文件处理异常 */
    val FILE_PROCESS_ERROR = CameraDiagnosticGroup(
        id = "G8",
        codes = setOf(205103),
        threshold = 2, windowMs = 60_000L, cooldownMs = 5 * 60_000L,
        minLevel = DiagnosticLevel.ERROR, severity = DiagnosticSeverity.ALERT,
        title = "文件处理异常",
        solution = """
            1. 检查手机剩余存储空间是否充足
            2. 如持续异常请重启应用后重试
            3. 仍无法解决可尝试在设置中降低上传画质
        """.trimIndent(),
    )

    // ===== 五、通用与系统 =====

    /** G9 查重服务异常（仅 toast）*/
    val DUPLICATE_SERVICE_ERROR = CameraDiagnosticGroup(
        id = "G9",
        codes = setOf(
            206101,
            206102,
        ),
        threshold = 2, windowMs = 60_000L, cooldownMs = 5 * 60_000L,
        minLevel = DiagnosticLevel.ERROR, severity = DiagnosticSeverity.TOAST,
        title = "",
        solution = "查重服务暂时不可用，已传输的文件不受影响，请稍后重试",
    )

    /** G10 系统异常 */
    val SYSTEM_ERROR = CameraDiagnosticGroup(
        id = "G10",
        codes = setOf(
            209101,
            209201,
        ),
        threshold = 2, windowMs = 60_000L, cooldownMs = 5 * 60_000L,
        minLevel = DiagnosticLevel.ERROR, severity = DiagnosticSeverity.ALERT_WITH_EXPORT,
        title = "系统异常",
        solution = "应用遇到异常，建议重启应用后重试\n如反复出现请点击\"发送日志\"联系客服",
    )

    /** G11 数据异常 */
    val LOCAL_DATA_ERROR = CameraDiagnosticGroup(
        id = "G11",
        codes = setOf(210102),
        threshold = 2, windowMs = 60_000L, cooldownMs = 5 * 60_000L,
        minLevel = DiagnosticLevel.ERROR, severity = DiagnosticSeverity.ALERT_WITH_EXPORT,
        title = "数据异常",
        solution = "本地数据读取异常，请尝试重启应用\n如反复出现请点击\"发送日志\"联系客服",
    )

    /** G12 相机初始化异常 */
    val CAMERA_INIT_ERROR = CameraDiagnosticGroup(
        id = "G12",
        codes = setOf(
            201204,
            201203,
            201213,
        ),
        threshold = 1, windowMs = 0L, cooldownMs = 5 * 60_000L,
        minLevel = DiagnosticLevel.ERROR, severity = DiagnosticSeverity.ALERT,
        title = "相机初始化异常",
        solution = """
            1. 关闭相机等待 5 秒后重新开机再连接
            2. 确认相机固件已更新到最新版本
            3. 尝试在相机设置中将 USB 模式切换为 PTP 后重新连接
            4. 如仍无法连接请更换数据线或接口
        """.trimIndent(),
    )

    /**
     * 索尼相机专项提示。
     * 警告级、带冷却：提示索尼用户正确设置 USB=PC Remote + 保存静态影像到本机。
     */
    val SONY_SETUP_WARNING = CameraDiagnosticGroup(
        id = "G13",
        codes = setOf(
            201207,
            201214,
        ),
        // 警告级：单次即提示，10 分钟冷却
        threshold = 1, windowMs = 0L, cooldownMs = 10 * 60_000L,
        minLevel = DiagnosticLevel.WARN, severity = DiagnosticSeverity.ALERT,
        title = "索尼相机设置提醒",
        solution = """
            索尼相机需要正确设置才能把照片传到手机：
            1. 相机菜单 → USB → USB连接模式 → 选择「电脑遥控」（PC Remote）
            2. 相机菜单 → USB → 静态影像保存目的地 → 选择「本机」（电脑）
               若设为「仅拍摄装置」，照片不会经过 USB，手机收不到
            3. 修改后拔插数据线重新连接
        """.trimIndent(),
    )

    /** 分组清单 */
    val all: List<CameraDiagnosticGroup> = listOf(
        CONNECTION_ERROR, COMMUNICATION_ERROR,
        STORAGE_CARD_ERROR, LOCAL_STORAGE_FULL,
        NETWORK_ERROR,
        FILE_READ_ERROR, FILE_FORMAT_UNSUPPORTED, FILE_PROCESS_ERROR,
        DUPLICATE_SERVICE_ERROR, SYSTEM_ERROR, LOCAL_DATA_ERROR,
        CAMERA_INIT_ERROR, SONY_SETUP_WARNING,
    )

    /** code → group 倒排索引（同一 code 出现在多个分组时，清单中靠后的分组生效） */
    private val codeToGroup: Map<Int, CameraDiagnosticGroup> =
        buildMap {
            // Walks all in list order and puts each code of each group, so a later put for the
            // same code would overwrite an earlier one. In the current sets no code repeats, so
            // each code maps to exactly one group: for example, 201207 maps to G13 and 205103 maps
            // to G8. A code absent from every set finds no key, so groupOf returns null.
            all.forEach { g -> g.codes.forEach { put(it, g) } }
        }

    /** code 所属诊断分组；未注册返回 null。 */
    fun groupOf(code: Int): CameraDiagnosticGroup? = codeToGroup[code]
}
