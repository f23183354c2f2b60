package com.torvotra.instantprint.data.camera.core.api

import com.torvotra.instantprint.data.camera.CameraObjectLevel

/**
 * CameraReadListener — 读取流程监听器。
 *
 * 对象读取后的回调。
 */
interface CameraReadListener {

    /**
     * 某个对象读取完成。
     *
     * @param handle  对象句柄
     * @param level   已读到的层级
     * @param byteSize 读取数据字节数
     * @param costMs  本次读取耗时（毫秒）
     */
    fun onObjectRead(handle: Int, level: CameraObjectLevel, byteSize: Int, costMs: Long)
}
