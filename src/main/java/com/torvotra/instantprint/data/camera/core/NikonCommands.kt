package com.torvotra.instantprint.data.camera.core

/**
 * Nikon 命令构造。
 */
object NikonCommands {

    /** 0x1002 OpenSession（参数为 sessionID） */
    fun openSession(sessionId: Int = 1): PtpCommand =
        PtpCommand(name = "NikonOpenSessionCommand", opcode = 0x1002, params = intArrayOf(sessionId), retryType = ActionRetryType.RETRY)

    /** 0x1003 CloseSession */
    fun closeSession(): PtpCommand =
        PtpCommand(name = "NikonCloseSessionCommand", opcode = 0x1003, retryType = ActionRetryType.DONT_RETRY)

    /** 0x941C 事件检查（需读回事件 payload） */
    fun eventCheck(retainEvents: Boolean = false): PtpCommand =
        PtpCommand(
            name = "NikonEventCheckCommand",
            opcode = 0x941C,
            params = intArrayOf(if (retainEvents) 1 else 0),
            hasDataIn = true,
            retryType = ActionRetryType.DONT_RETRY,
        )

    /** 0x90C7 事件检查回退 */
    fun eventCheckFallback(): PtpCommand =
        PtpCommand(name = "NikonGetEventCommand", opcode = 0x90C7, hasDataIn = true, retryType = ActionRetryType.DONT_RETRY)

    /** 0x9435 ChangeApplicationMode */
    fun changeApplicationMode(mode: Int = 1): PtpCommand =
        PtpCommand(name = "NikonChangeApplicationMode", opcode = 0x9435, params = intArrayOf(mode), retryType = ActionRetryType.DONT_RETRY)

    /** ChangeCameraMode，默认命令码 0x90C2 */
    fun changeCameraMode(mode: Int = 0, opcode: Int = 0x90C2): PtpCommand =
        PtpCommand(name = "NikonChangeCameraModeCommand", opcode = opcode, params = intArrayOf(mode), retryType = ActionRetryType.DONT_RETRY)

    /** 0x90C8 DeviceReady */
    fun deviceReady(): PtpCommand =
        PtpCommand(name = "NikonDeviceReadyCommand", opcode = 0x90C8, retryType = ActionRetryType.DONT_RETRY)

    /** 0x90C4 GetLargeThumb */
    fun getLargeThumb(handle: Int): PtpCommand =
        PtpCommand(name = "NikonGetLargeThumbCommand", opcode = 0x90C4, params = intArrayOf(handle), hasDataIn = true, retryType = ActionRetryType.RETRY)

    /** Nikon GetVendorPropCodes，默认命令码 0x9439 */
    fun getVendorPropCodes(opcode: Int = 0x9439): PtpCommand =
        PtpCommand(name = "NikonGetVendorPropCodesCommand", opcode = opcode, hasDataIn = true, retryType = ActionRetryType.DONT_RETRY)

    /** 0x9801 GetSupportedObjectProperties(format) */
    fun getSupportedObjectProperties(format: Int): PtpCommand =
        PtpCommand(name = "NikonGetSupportedObjectPropertiesCommand", opcode = 0x9801, params = intArrayOf(format), hasDataIn = true, retryType = ActionRetryType.DONT_RETRY)

    /** 拍摄 0x100E（storageId, format） */
    fun takePicture(storageId: Int = 0, format: Int = 0): PtpCommand =
        PtpCommand(name = "NikonTakePictureCommand", opcode = 0x100E, params = intArrayOf(storageId, format), retryType = ActionRetryType.DONT_RETRY)

    /** 拍摄回退 0x9207（storageId, format） */
    fun takePictureFallback(storageId: Int = 0, format: Int = 0): PtpCommand =
        PtpCommand(name = "NikonTakePictureRecInMediaCommand", opcode = 0x9207, params = intArrayOf(storageId, format), retryType = ActionRetryType.DONT_RETRY)

    /** 0x1008 按 handle 取对象信息 payload */
    fun retrieveAddedObjectInfo(handle: Int): PtpCommand =
        PtpCommand(name = "NikonRetrieveAddedObjectInfoCommand", opcode = 0x1008, params = intArrayOf(handle), hasDataIn = true, retryType = ActionRetryType.DONT_RETRY)

    /** 0x100D 按 handle 发出的命令（无 data-in） */
    fun getObjectListProtection(handle: Int): PtpCommand =
        PtpCommand(name = "NikonGetObjectListProtectionCommand", opcode = 0x100D, params = intArrayOf(handle), retryType = ActionRetryType.DONT_RETRY)

    /** 0x1007 handle 列表（storageId, format, parent） */
    fun getObjectListStart(storageId: Int, format: Int = 0, parent: Int = 0): PtpCommand =
        PtpCommand(name = "NikonGetObjectListStartCommand", opcode = 0x1007, params = intArrayOf(storageId, format, parent), hasDataIn = true, retryType = ActionRetryType.RETRY)
}
