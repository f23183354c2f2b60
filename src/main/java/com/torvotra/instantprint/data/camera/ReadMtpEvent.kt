/*
 * Blocks on the next MTP event, logs its code and first parameter in hex, and returns the new
 * object's handle for ObjectAdded or 0 for any other event.
 */
package com.torvotra.instantprint.data.camera

import android.mtp.MtpDevice
import android.mtp.MtpEvent
import android.os.CancellationSignal

suspend fun MtpCameraManager.readMtpEvent(
        mtp: MtpDevice,
        signal: CancellationSignal
    ): Int {
        val evt = mtp.readEvent(signal)
        val code = evt.eventCode
        val p1 = evt.parameter1
        log("事件: code=0x${code.toString(16)} p1=0x${p1.toString(16)}")
        // 0x4002 = ObjectAdded，参数 1 为新对象句柄；其他事件返回 0
        if (code == MtpEvent.EVENT_OBJECT_ADDED)
            return p1
        return 0
    }
