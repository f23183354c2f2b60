/*
 * Defines six-digit status codes for camera, storage, check and upload events, plus helpers that
 * read a code back by integer arithmetic. resultDigit, moduleDigit and eventNumber split a code by
 * division and remainder. isFailure and moduleName build on those parts, while describe matches
 * the exact value. format joins the code, its module label and its description into one display
 * string. The helpers never validate a code, so any Int is accepted and unknown values fall
 * through to the fallback labels.
 */
package com.torvotra.instantprint.data.camera

/**
 * 相机/通信/文件/上传错误码体系，统一使用 6 位数字。
 *
 * 区间规则：第 1 位为结果类型（1=成功 / 2=失败），第 2-3 位为模块编号，第 4-6 位为事件编号。
 * 模块编号：01 相机连接、02 相机读取、03 相机标记、04 存储卡、05 本地存储、
 * 06 查重、07 文件校验、08 上传网络、09 系统应用、10 本地数据库。
 */
object CameraErrorCode {
    // ===== 01 相机连接 =====
    const val CAMERA_CONNECTED = 101202
    /**
     * Values do not follow event order: CAMERA_CONNECTING 101201 is numerically below
     * CAMERA_CONNECTED 101202, so treat codes as identifiers and compare them by equality.
     */
    const val CAMERA_CONNECTING = 101201
    const val CAMERA_GET_DEVICE_INFO_SUCCESS = 101203
    const val CAMERA_INIT_SUCCESS = 101204
    /**
     * Some success and failure codes share a module and event number and differ only in the
     * leading digit, as USB_CONNECTED 101101 and USB_NOT_CONNECTED 201101 do, or 101204 and 201204
     * for initialisation.
     */
    const val USB_CONNECTED = 101101
    const val CAMERA_STARTING_UP = 101210
    const val CAMERA_STATUS_TRANSITION = 101211
    const val CAMERA_CONNECTION_SUMMARY = 101212
    /**
     * From here on, connection codes start with 2, so isFailure returns true for each of them.
     */
    const val USB_NOT_CONNECTED = 201101
    const val CAMERA_CONNECT_FAILED = 201201
    const val CAMERA_OPEN_SESSION_FAILED = 201202
    const val CAMERA_GET_DEVICE_INFO_FAILED = 201203
    const val CAMERA_INIT_FAILED = 201204
    const val CAMERA_NO_PERMISSION = 201205
    const val CAMERA_POWERED_OFF = 201206
    const val CAMERA_MODE_NOT_SUPPORTED = 201207
    const val CAMERA_INCOMPATIBLE = 201208
    const val CAMERA_INTERNAL_ERROR = 201209
    const val CAMERA_SERIAL_CHANGED = 201213 // 序列号与上次记录不一致

    /** 索尼静态影像保存目的地未生效，照片不会传到手机。 */
    const val CAMERA_SONY_SAVE_DEST_WARNING = 201214

    // ===== 02 相机读取 =====
    const val READ_L0_SUCCESS = 102101
    /**
     * The L0 to L3 read codes step their event number by a hundred (101, 201, 301, 401); describe
     * maps them to object list, thumbnail, mid-size image and original.
     */
    const val READ_L1_SUCCESS = 102201
    const val READ_L0_FAILED = 202101
    const val READ_L1_FAILED = 202201
    const val READ_L2_FAILED = 202301
    const val READ_L3_FAILED = 202401
    const val READ_STORAGE_INFO_FAILED = 202501
    const val DECODE_USB_STREAM_FAILED = 202601
    const val PARSE_OBJECT_INFO_FAILED = 202602

    // ===== 03 相机标记 =====
    const val CHECK_PROTECTION_FAILED = 203101
    const val PROTECTED_UPLOAD_NOT_SUPPORTED = 203102
    const val CHECK_RATING_FAILED = 203201
    const val RATED_UPLOAD_NOT_SUPPORTED = 203202

    // ===== 04 存储卡 =====
    const val NO_ACTIVE_STORAGE = 204101
    const val CARD_UNAVAILABLE = 204102
    const val CARD_DATA_ERROR = 204103
    /**
     * CARD_EMPTY 104104 starts with 1, so resultDigit gives 1 and isFailure returns false for it,
     * unlike the other storage card codes beside it.
     */
    const val CARD_EMPTY = 104104

    // ===== 05 本地存储 =====
    const val LOCAL_STORAGE_FULL = 205101
    const val CREATE_TEMP_FILE_FAILED = 205102
    const val WRITE_FILE_FAILED = 205103
    const val CACHE_FILE_MISSING = 205104
    /**
     * READ_ORIGINAL_ERROR 205206 belongs to module 05 (local storage), while READ_L3_FAILED 202401
     * is in module 02, so moduleName labels the two differently.
     */
    const val READ_ORIGINAL_ERROR = 205206

    // ===== 06 查重 =====
    const val DUPLICATE_SERVICE_UNAVAILABLE = 206101
    const val CRC_CHECK_FAILED = 206102

    // ===== 07 文件校验 =====
    const val FILE_FORMAT_UNSUPPORTED = 207101
    const val FILE_CORRUPTED = 207102
    const val FILE_TOO_LARGE = 207103

    // ===== 08 上传网络 =====
    const val NETWORK_ERROR = 208101
    const val UPLOAD_FAILED = 208201

    // ===== 09 系统应用 =====
    const val SYSTEM_ERROR = 209101
    const val CORE_EXCEPTION = 209201

    // ===== 10 本地数据库 =====
    const val LOCAL_DB_DENIED = 210102

    /** 6 位码首位：1 = 成功，2 = 失败 */
    fun resultDigit(code: Int): Int = code / 100000

    /** 模块编号（第 2-3 位） */
    fun moduleDigit(code: Int): Int = (code / 1000) % 100

    /** 事件编号（第 4-6 位） */
    fun eventNumber(code: Int): Int = code % 1000

    /**
     * Only a leading digit of exactly 2 counts as failure; 0 gives resultDigit 0 and -201201 gives
     * -2, so both return false.
     */
    fun isFailure(code: Int): Boolean = resultDigit(code) == 2

    /**
     * Example: LOCAL_DB_DENIED 210102 / 1000 = 210, and 210 % 100 = 10, which maps to 本地数据库.
     * Module numbers outside 1 to 10 get 未知模块.
     */
    fun moduleName(code: Int): String = when (moduleDigit(code)) {
        1 -> "相机连接"
        2 -> "相机读取"
        3 -> "相机标记"
        4 -> "存储卡"
        5 -> "本地存储"
        6 -> "查重"
        7 -> "文件校验"
        8 -> "上传网络"
        9 -> "系统应用"
        10 -> "本地数据库"
        else -> "未知模块"
    }

    /** 返回形如 [201201] 相机连接 / 相机连接失败 的展示串。 */
    fun format(code: Int): String = "[$code] ${moduleName(code)} / ${describe(code)}"

    /**
     * Matches the whole code, not its parts. Every constant above has a distinct value, so each
     * one reaches exactly one branch. Any other Int, including a well-formed but unlisted code,
     * returns 未定义错误码.
     */
    fun describe(code: Int): String = when (code) {
        CAMERA_CONNECTED -> "相机已连接"
        CAMERA_CONNECTING -> "相机连接中"
        CAMERA_GET_DEVICE_INFO_SUCCESS -> "读取相机设备信息成功"
        CAMERA_INIT_SUCCESS -> "相机初始化完成"
        USB_CONNECTED -> "USB 设备已连接"
        CAMERA_STARTING_UP -> "相机启动中"
        CAMERA_STATUS_TRANSITION -> "相机状态迁移"
        CAMERA_CONNECTION_SUMMARY -> "相机连接摘要"
        USB_NOT_CONNECTED -> "USB 设备未连接或已拔出"
        CAMERA_CONNECT_FAILED -> "相机连接失败"
        CAMERA_OPEN_SESSION_FAILED -> "打开相机会话失败"
        CAMERA_GET_DEVICE_INFO_FAILED -> "读取相机设备信息失败"
        CAMERA_INIT_FAILED -> "相机初始化失败"
        CAMERA_NO_PERMISSION -> "未授予 USB 权限"
        CAMERA_POWERED_OFF -> "相机已关机"
        CAMERA_MODE_NOT_SUPPORTED -> "相机连接模式不支持"
        CAMERA_INCOMPATIBLE -> "相机不兼容"
        CAMERA_INTERNAL_ERROR -> "相机内部错误"
        CAMERA_SERIAL_CHANGED -> "相机序列号与上次不一致"
        CAMERA_SONY_SAVE_DEST_WARNING -> "索尼静态影像保存目的地未生效，照片不会传到手机"
        READ_L0_SUCCESS -> "读取对象列表成功"
        READ_L1_SUCCESS -> "读取缩略图成功"
        READ_L0_FAILED -> "读取对象列表失败"
        READ_L1_FAILED -> "读取缩略图失败"
        READ_L2_FAILED -> "读取中图失败"
        READ_L3_FAILED -> "读取原图失败"
        READ_STORAGE_INFO_FAILED -> "读取存储卡信息失败"
        DECODE_USB_STREAM_FAILED -> "USB 数据流解码失败"
        PARSE_OBJECT_INFO_FAILED -> "解析对象信息失败"
        CHECK_PROTECTION_FAILED -> "读取加锁(保护)状态失败"
        PROTECTED_UPLOAD_NOT_SUPPORTED -> "该机型不支持加锁上传"
        CHECK_RATING_FAILED -> "读取标星(评级)状态失败"
        RATED_UPLOAD_NOT_SUPPORTED -> "该机型不支持标星上传"
        NO_ACTIVE_STORAGE -> "无活动存储卡槽"
        CARD_UNAVAILABLE -> "存储卡不可用"
        CARD_DATA_ERROR -> "存储卡数据错误"
        CARD_EMPTY -> "存储卡中无内容"
        LOCAL_STORAGE_FULL -> "本地存储空间不足"
        CREATE_TEMP_FILE_FAILED -> "创建临时文件失败"
        WRITE_FILE_FAILED -> "写入文件失败"
        CACHE_FILE_MISSING -> "缓存文件缺失"
        READ_ORIGINAL_ERROR -> "原图读取错误"
        DUPLICATE_SERVICE_UNAVAILABLE -> "查重服务不可用"
        CRC_CHECK_FAILED -> "CRC 校验失败"
        FILE_FORMAT_UNSUPPORTED -> "文件格式不受支持"
        FILE_CORRUPTED -> "文件已损坏"
        FILE_TOO_LARGE -> "文件超过大小上限"
        NETWORK_ERROR -> "网络连接异常"
        UPLOAD_FAILED -> "上传失败"
        SYSTEM_ERROR -> "系统异常"
        CORE_EXCEPTION -> "相机核心异常"
        LOCAL_DB_DENIED -> "本地数据读取异常"
        else -> "未定义错误码"
    }
}
