/*
 * Adds three operations to object reads: event polling in an open session, object deletion and
 * UINT16 property writes. Deletion and property writes report success as a Boolean.
 */
package com.torvotra.instantprint.data.camera.wotu

import com.torvotra.instantprint.data.camera.core.PtpContainer
import com.torvotra.instantprint.data.camera.core.api.CoreObjectPort

/** WotuCameraManager 交给 Core 的端口：对象层读取之外，再加事件轮询、删除与 UINT16 属性写入。 */
internal interface CorePort : CoreObjectPort {
    fun pollEventsOpenSession(): List<PtpContainer>
    fun deleteObject(handle: Int): Boolean
    fun setUInt16Property(propertyCode: Int, value: Int): Boolean
}
