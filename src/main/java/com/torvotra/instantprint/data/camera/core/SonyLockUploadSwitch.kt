package com.torvotra.instantprint.data.camera.core

/**
 * Sony 上传锁开关。
 *
 * 本类只提供一个 volatile 变量 + reset 方法。
 */
object SonyLockUploadSwitch {
    /**
     * Volatile so a write is seen by readers on other threads; concurrent setters simply overwrite
     * each other.
     */
    @Volatile
    private var locked: Boolean = false

    val sonyLockUploadSwitch: Boolean
        get() = locked

    fun setSonyLockUploadSwitch(value: Boolean) {
        locked = value
    }

    /**
     * reset == 解锁。
     */
    fun reset() {
        locked = false
    }
}
