package com.torvotra.instantprint.data.camera.core

/**
 * Canon PTP 命令构造器。
 */
object CanonCommands {
    /** `EosOpenSessionCommand(sessionId)`，0x1002，超时 2000ms。 */
    fun openSession(sessionId: Int = 1) = PtpCommand(
        name = "EosOpenSessionCommand",
        operationCode = 0x1002,
        params = intArrayOf(sessionId),
        retryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 2000,
    )

    /** `EosCloseSessionCommand()`，0x1003，无参。 */
    fun closeSession() = PtpCommand(
        name = "EosCloseSessionCommand",
        operationCode = 0x1003,
        retryType = ActionRetryType.DONT_RETRY,
    )

    /** `EosSetPcModeCommand(mode)`，0x9114；档位与回退顺序由 [CanonBootstrapAction] 编排。 */
    fun setPcMode(mode: Int) = PtpCommand(
        name = "EosSetPcModeCommand",
        operationCode = 0x9114,
        params = intArrayOf(mode),
        retryType = ActionRetryType.DONT_RETRY,
    )

    /** `EosSetExtendedEventInfoCommand(mode)`，0x9115。 */
    fun setEventMode(mode: Int) = PtpCommand(
        name = "EosSetExtendedEventInfoCommand",
        operationCode = 0x9115,
        params = intArrayOf(mode),
        retryType = ActionRetryType.DONT_RETRY,
    )

    /** `EosGetRemoteModeCommand()`，0x9113，读数据。 */
    fun getRemoteMode() = PtpCommand(
        name = "EosGetRemoteModeCommand",
        operationCode = 0x9113,
        dataIn = true,
        retryType = ActionRetryType.DONT_RETRY,
    )

    /** `EosCheckEventCommand(timeoutMs=6000)`，0x9116 EOS GetEvent，读数据。 */
    fun checkEvent(timeoutMs: Int = 6000) = PtpCommand(
        name = "EosCheckEventCommand",
        operationCode = 0x9116,
        dataIn = true,
        retryType = ActionRetryType.DONT_RETRY,
        timeoutMs = timeoutMs,
    )

    /** 备用 `EosGetInterruptEventCommand()`，0x9013，读数据。 */
    fun checkEventFallback() = PtpCommand(
        name = "EosGetInterruptEventCommand",
        operationCode = 0x9013,
        dataIn = true,
        retryType = ActionRetryType.DONT_RETRY,
    )

    /** `EosTakePictureOnCommand`，0x9128，参数 (0, param2)。 */
    fun takePictureOn(param2: Int = 2) = PtpCommand(
        name = "EosTakePictureOnCommand",
        operationCode = 0x9128,
        params = intArrayOf(0, param2),
        retryType = ActionRetryType.DONT_RETRY,
    )

    /** `EosTakePictureOffCommand`，0x9129，参数 (0, param2)。 */
    fun takePictureOff(param2: Int = 1) = PtpCommand(
        name = "EosTakePictureOffCommand",
        operationCode = 0x9129,
        params = intArrayOf(0, param2),
        retryType = ActionRetryType.DONT_RETRY,
    )

    /** 远程放快门 `EosTakePictureCommand()`，0x910F，无参。 */
    fun remoteRelease() = PtpCommand(
        name = "EosTakePictureCommand",
        operationCode = 0x910F,
        retryType = ActionRetryType.DONT_RETRY,
    )

    /** `EosSetRemoteShootingModeCommand(mode)`，0x9086。 */
    fun setRemoteShootingMode(mode: Int = 1) = PtpCommand(
        name = "EosSetRemoteShootingModeCommand",
        operationCode = 0x9086,
        params = intArrayOf(mode),
        retryType = ActionRetryType.DONT_RETRY,
    )

    /** `EosDriveLens`，默认 opcode 0x9202；[params] 由调用方编排。 */
    fun driveLens(params: IntArray, opcode: Int = 0x9202) = PtpCommand(
        name = "EosDriveLens",
        operationCode = opcode,
        params = params,
        retryType = ActionRetryType.DONT_RETRY,
    )

    /** `EosSetDevicePropValueCommand(propCode)`，0x9110，附带写出数据 [data]。 */
    fun setDevicePropValue(propCode: Int, data: ByteArray) = PtpCommand(
        name = "EosSetDevicePropValueCommand",
        operationCode = 0x9110,
        params = intArrayOf(propCode),
        dataOut = data,
        retryType = ActionRetryType.DONT_RETRY,
    )

    /** `EosSetControlModeCommand`，默认 opcode 0x9117、参数 [1]。 */
    fun setControlMode(
        opcode: Int = 0x9117,
        params: IntArray = intArrayOf(1),
    ) = PtpCommand(
        name = "EosSetControlModeCommand",
        operationCode = opcode,
        params = params,
        retryType = ActionRetryType.DONT_RETRY,
    )

    /** `EosKeepDeviceOnCommand()`，0x911D，无参保活。 */
    fun keepDeviceOn() = PtpCommand(
        name = "EosKeepDeviceOnCommand",
        operationCode = 0x911D,
        retryType = ActionRetryType.DONT_RETRY,
    )
}
