/*
 * Builds PtpCommand descriptors for camera transfers. Each factory returns a new PtpCommand
 * holding a type label, an operation code, an optional parameter array, an optional outgoing
 * payload, a receive-data flag and a retry policy; some also set a 2000 ms timeout. The object
 * keeps no state, so calls can come in any order and no result depends on an earlier call.
 * Factories that expect a data phase from the camera set isReceiveData, and upload factories pass
 * sendData. The vendor wrappers near the end forward to CanonCommands, FujiCommands and
 * NikonCommands.
 */
package com.torvotra.instantprint.data.camera.core

object PtpCommands {
    
    // Storage ID that addresses every storage
    const val STORAGE_ID_ALL = -1
    
    // Session Management
    fun openSession(sessionId: Int = 1): PtpCommand = PtpCommand(
        type = "PtpOpenSessionCommand",
        operation = 0x1002,
        parameter = intArrayOf(sessionId),
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    /**
     * Takes no parameter, so it ends whatever session openSession started. openSession,
     * closeSession and resetDevice all use DONT_RETRY, so a failure is reported rather than
     * re-sent.
     */
    fun closeSession(): PtpCommand = PtpCommand(
        type = "PtpCloseSessionCommand",
        operation = 0x1003,
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    fun resetDevice(): PtpCommand = PtpCommand(
        type = "PtpResetDeviceCommand",
        operation = 0x1010,
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    /**
     * Sends no parameter, and PTP allows this operation before a session is open. The device
     * description comes back in the data phase, which is why isReceiveData is set.
     */
    fun getDeviceInfo(): PtpCommand = PtpCommand(
        type = "PtpGetDeviceInfoCommand",
        operation = 0x1001,
        isReceiveData = true,
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    // Device Properties
    fun getDevicePropDesc(property: Int): PtpCommand = PtpCommand(
        type = "PtpGetDevicePropDescCommand",
        operation = 0x1014,
        parameter = intArrayOf(property),
        isReceiveData = true,
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    /**
     * This read is marked RETRY, unlike getDevicePropDesc, so a failed attempt may be sent again.
     * The property code is the only parameter, and the value arrives in the data phase.
     */
    fun getDevicePropValue(property: Int): PtpCommand = PtpCommand(
        type = "PtpGetDevicePropValueCommand",
        operation = 0x1015,
        parameter = intArrayOf(property),
        isReceiveData = true,
        actionRetryType = ActionRetryType.RETRY
    )
    
    /**
     * The factory does no encoding; data goes straight into sendData. The caller must already have
     * laid the value out in the property's PTP datatype, for example two bytes for a UINT16
     * property.
     */
    fun setDevicePropValue(property: Int, data: ByteArray): PtpCommand = PtpCommand(
        type = "PtpSetDevicePropValueCommand",
        operation = 0x1016,
        parameter = intArrayOf(property),
        sendData = data,
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    /**
     * Sends only the property code and has no data phase. The device puts the property back to its
     * default value.
     */
    fun resetDevicePropValue(property: Int): PtpCommand = PtpCommand(
        type = "PtpResetDevicePropValueCommand",
        operation = 0x1017,
        parameter = intArrayOf(property),
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    // Storage Operations
    fun getStorageIds(): PtpCommand = PtpCommand(
        type = "PtpGetStorageIDsCommand",
        operation = 0x1004,
        isReceiveData = true,
        actionRetryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 2000
    )
    
    /**
     * getStorageInfoAll sends this same operation with STORAGE_ID_ALL, and as a 32-bit parameter
     * -1 is 0xFFFFFFFF. Storage and handle commands set timeoutMs to 2000, while the others
     * keep PtpCommand's default.
     */
    fun getStorageInfo(storageId: Int): PtpCommand = PtpCommand(
        type = "PtpGetStorageInfoCommand",
        operation = 0x1005,
        parameter = intArrayOf(storageId),
        isReceiveData = true,
        actionRetryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 2000
    )
    
    // Storage info for all storages
    fun getStorageInfoAll(): PtpCommand = PtpCommand(
        type = "PtpGetAllStorageInfoCommand",
        operation = 0x1005,
        parameter = intArrayOf(STORAGE_ID_ALL),
        isReceiveData = true,
        actionRetryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 2000
    )
    
    // Object Handle Operations
    fun getNumObjects(storageId: Int, format: Int = 0, parent: Int = 0): PtpCommand = PtpCommand(
        type = "PtpGetNumObjectsCommand",
        operation = 0x1006,
        parameter = intArrayOf(storageId, format, parent),
        actionRetryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 2000
    )
    
    // Panasonic variant with 8 parameters
    fun getNumObjectsPanasonic(storageId: Int = 0x00010001): PtpCommand = PtpCommand(
        type = "PtpGetNumObjectsCommand",
        operation = 0x1006,
        parameter = intArrayOf(0, 0, 1, 2, storageId, 0, 0, 0),
        actionRetryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 2000
    )
    
    /**
     * In PTP, format 0 and parent 0 disable both filters, so getObjectHandles(id) lists every
     * object on that storage. Passing STORAGE_ID_ALL widens the call to all storages, which
     * getObjectHandlesAll fixes in place.
     */
    fun getObjectHandles(storageId: Int, format: Int = 0, parent: Int = 0): PtpCommand = PtpCommand(
        type = "PtpGetObjectHandlesCommand",
        operation = 0x1007,
        parameter = intArrayOf(storageId, format, parent),
        isReceiveData = true,
        timeoutMs = 2000,
        actionRetryType = ActionRetryType.RETRY
    )
    
    // Variant with only storage ID and format parameters
    fun getObjectHandles2Params(storageId: Int, format: Int = 0): PtpCommand = PtpCommand(
        type = "PtpGetObjectHandlesCommand",
        operation = 0x1007,
        parameter = intArrayOf(storageId, format),
        isReceiveData = true,
        timeoutMs = 2000,
        actionRetryType = ActionRetryType.RETRY
    )
    
    // Object handles across all storages
    fun getObjectHandlesAll(): PtpCommand = PtpCommand(
        type = "GetObjectHandlesForAllCommand",
        operation = 0x1007,
        parameter = intArrayOf(STORAGE_ID_ALL, 0, 0),
        isReceiveData = true,
        timeoutMs = 2000,
        actionRetryType = ActionRetryType.RETRY
    )
    
    // Object Info Operations
    fun getObjectInfo(handle: Int): PtpCommand = PtpCommand(
        type = "PtpGetObjectInfoCommand",
        operation = 0x1008,
        parameter = intArrayOf(handle),
        isReceiveData = true,
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    // Object Data Retrieval
    fun getObject(handle: Int): PtpCommand = PtpCommand(
        type = "PtpGetObjectCommand",
        operation = 0x1009,
        parameter = intArrayOf(handle),
        isReceiveData = true,
        actionRetryType = ActionRetryType.RETRY
    )
    
    /**
     * Sends only the handle and has no data phase. With DONT_RETRY, a failed delete is reported
     * once rather than repeated.
     */
    fun deleteObject(handle: Int): PtpCommand = PtpCommand(
        type = "PtpDeleteObjectCommand",
        operation = 0x100B,
        parameter = intArrayOf(handle),
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    // Object retrieval levels
    fun retrieveLevel1(handle: Int): PtpCommand = PtpCommand(
        type = "RetrieveObjectLevel1Command",
        operation = 0x1008,  // GetObjectInfo
        parameter = intArrayOf(handle),
        isReceiveData = true,
        actionRetryType = ActionRetryType.DONT_RETRY,
        timeoutMs = 2000
    )
    
    /**
     * retrieveLevel1, retrieveLevel2 and retrieveLevel3 step up in how much they fetch. Level 1
     * reuses GetObjectInfo 0x1008 with a 2000 ms limit, level 2 fetches the thumbnail with the
     * same limit, and level 3 fetches the whole object under PtpCommand's default timeout.
     */
    fun retrieveLevel2(handle: Int): PtpCommand = PtpCommand(
        type = "RetrieveThumbnailCommand",
        operation = 0x100A,  // GetThumbnail
        parameter = intArrayOf(handle),
        isReceiveData = true,
        timeoutMs = 2000,
        actionRetryType = ActionRetryType.RETRY
    )
    
    /**
     * Uses the same operation, parameter and retry policy as getObject. Only the type label
     * differs, so code that checks type can still tell the two apart.
     */
    fun retrieveLevel3(handle: Int): PtpCommand = PtpCommand(
        type = "GetEntireObjectCommand",
        operation = 0x1009,  // GetObject
        parameter = intArrayOf(handle),
        isReceiveData = true,
        actionRetryType = ActionRetryType.RETRY
    )
    
    // Partial object retrieval
    fun retrieveLevel3Partial(handle: Int, offset: Int, length: Int): PtpCommand = PtpCommand(
        type = "GetPartialObjectCommand",
        operation = 0x101B,  // GetPartialObject
        parameter = intArrayOf(handle, offset, length),
        isReceiveData = true,
        actionRetryType = ActionRetryType.RETRY
    )
    
    /**
     * Takes the same handle, offset and length triple as retrieveLevel3Partial, but sends vendor
     * operation 0x9107. Offsets are Int, so positions past Int.MAX_VALUE (about 2 GiB) cannot be
     * expressed. For example, a 1 MiB chunk starting at 3 MiB is (handle, 3145728, 1048576).
     */
    fun canonGetPartialObject(handle: Int, offset: Int, length: Int): PtpCommand = PtpCommand(
        type = "CanonGetPartialObjectCommand",
        operation = 0x9107,  // Canon specific
        parameter = intArrayOf(handle, offset, length),
        isReceiveData = true,
        actionRetryType = ActionRetryType.RETRY
    )
    
    // Capture Operations
    fun initiateCapture(storageId: Int = 0, format: Int = 0): PtpCommand = PtpCommand(
        type = "PtpInitiateCaptureCommand",
        operation = 0x100E,
        parameter = intArrayOf(storageId, format),
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    fun terminateOpenCapture(): PtpCommand = PtpCommand(
        type = "PtpTerminateOpenCaptureCommand",
        operation = 0x1018,
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    // Format storage
    fun formatStore(storageId: Int = 0): PtpCommand = PtpCommand(
        type = "PtpFormatStoreCommand",
        operation = 0x100F,
        parameter = intArrayOf(storageId),
        actionRetryType = ActionRetryType.DONT_RETRY_FATAL
    )
    
    // Power down
    fun powerDown(): PtpCommand = PtpCommand(
        type = "PtpPowerDownCommand",
        operation = 0x1013,
        actionRetryType = ActionRetryType.DONT_RETRY_FATAL
    )
    
    // File upload operations
    fun sendObjectInfo(
        storageId: Int,
        parent: Int,
        format: Int,
        size: Int,
        data: ByteArray? = null
    ): PtpCommand = PtpCommand(
        type = "SendObjectInfoCommand",
        operation = 0x100C,  // SendObjectInfo
        parameter = intArrayOf(storageId, parent, format, size),
        sendData = data,
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    /**
     * In PTP this command must follow a successful sendObjectInfo. That command announces storage,
     * parent, format and size, and this one then carries only the bytes, with no parameters.
     */
    fun sendObject(data: ByteArray): PtpCommand = PtpCommand(
        type = "SendObjectCommand",
        operation = 0x100D,  // SendObject
        sendData = data,
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    // Object property operations
    fun getObjectPropValue(handle: Int, property: Int): PtpCommand = PtpCommand(
        type = "GetObjectPropValueCommand",
        operation = 0x9803,  // GetObjectPropValue
        parameter = intArrayOf(handle, property),
        isReceiveData = true,
        actionRetryType = ActionRetryType.DONT_RETRY
    )
    
    // Canon-specific commands
    fun canonSetRemoteMode(mode: Int): PtpCommand = CanonCommands.setPcMode(mode)
    
    /**
     * canonSetRemoteMode, canonSetEventMode, fujiSetStorageDestination and nikonGetVendorPropCodes
     * add no fields of their own; each returns whatever the vendor object builds.
     * sonySdioControlDevice, by contrast, builds its command here and passes the caller's params
     * array as its parameter list.
     */
    fun canonSetEventMode(mode: Int): PtpCommand = CanonCommands.setEventMode(mode)
    
    // Fuji-specific commands
    fun fujiSetStorageDestination(data: ByteArray = byteArrayOf(0x01, 0x00)): PtpCommand = 
        FujiCommands.setStorageDestination(data)
    
    // Nikon-specific commands
    fun nikonGetVendorPropCodes(): PtpCommand = NikonCommands.getVendorPropCodes()
    
    // Sony-specific commands
    fun sonySdioControlDevice(params: IntArray): PtpCommand = PtpCommand(
        type = "SonySdioControlDeviceCommand",
        operation = 0x9207,
        parameter = params,
        actionRetryType = ActionRetryType.DONT_RETRY
    )
}
