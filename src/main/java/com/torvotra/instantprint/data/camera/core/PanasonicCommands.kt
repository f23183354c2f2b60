package com.torvotra.instantprint.data.camera.core

/**
 * Panasonic PTP 扩展命令构造器。
 */
object PanasonicCommands {

    /** 默认事件检查命令码。 */
    const val DEFAULT_EVENT_CHECK_OPCODE = 0x1006

    /** LUMIX 本地存储槽。 */
    const val LOCAL_STORAGE_ID = 0x10001

    /**
     * 事件检查命令（不重试）。
     *
     * @param opcode 命令码，默认 [DEFAULT_EVENT_CHECK_OPCODE]。
     */
    fun eventCheck(opcode: Int = DEFAULT_EVENT_CHECK_OPCODE): PtpCommand =
        PtpCommand(
            commandName = "PanasonicEventCheckCommand",
            opcode = opcode,
            retryType = ActionRetryType.DONT_RETRY
        )

    /**
     * Panasonic 变体的 RequestStorageIDs：基于标准 NumObjects（storageId, format, associationOH = 0）。
     */
    fun requestStorageIds(
        storageId: Int = LOCAL_STORAGE_ID,
        format: Int = 0x0000
    ): PtpCommand =
        PtpCommands.getNumObjects(storageId = storageId, format = format, parent = 0)
            .copy(name = "PanasonicRequestStorageIDsCommand")

    /**
     * Panasonic 形式的 RequestStorageIDs。
     */
    fun requestStorageIdsPanasonicForm(
        storageId: Int = LOCAL_STORAGE_ID
    ): PtpCommand =
        PtpCommands.getNumObjectsPanasonic(storageId)
            .copy(name = "PanasonicRequestStorageIDsCommand")

    /** Panasonic 变体 ObjectHandles（3 参数形式，associationOH = 0）。 */
    fun objectHandles(
        storageId: Int,
        format: Int = 0x0000
    ): PtpCommand =
        PtpCommands.getObjectHandles(storageId = storageId, format = format, parent = 0)
            .copy(name = "PanasonicGetObjectHandlesCommand")

    /** Panasonic ObjectHandles 2 参数形式（不带 associationOH）。 */
    fun objectHandlesPanasonicForm(
        storageId: Int,
        format: Int = 0x0000
    ): PtpCommand =
        PtpCommands.getObjectHandles2Params(storageId = storageId, format = format)
            .copy(name = "PanasonicGetObjectHandlesCommand")
}
