/*
 * Decides which side holds the USB bulk session for the whole process. claim and release change
 * the owner flow and the notice text together under one monitor on this object, and other code
 * watches those changes through owner. The idle flag is separate: markPhotoLiveIdle writes it
 * without taking that lock.
 */
package com.torvotra.instantprint.data.camera.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * USB Bulk 会话独占仲裁(进程单例)。
 *
 * 核心契约:**持有权经 [StateFlow] 通知**——抢占方非阻塞 `claim` 并写一条持久可见
 * 告示 [lastChangeReason];原持有方订阅 [owner],观察到持有权被抢后须立即关闭 USB。
 */
object PtpUsbArbiter {

    enum class Owner { NONE, PHOTO_LIVE }

    private val _owner = MutableStateFlow(Owner.NONE)
    val owner: StateFlow<Owner> = _owner.asStateFlow()

    private val _photoLiveIdle = MutableStateFlow(true)

    /** 照片实时拉流的空闲标志(默认 true),经 [markPhotoLiveIdle] 更新。 */
    val photoLiveIdle: StateFlow<Boolean> = _photoLiveIdle.asStateFlow()

    /** 最近一次持有权变更原因(告示正文)。 */
    @Volatile var lastChangeReason: String = "初始：无人持有"
        private set

    /**
     * 原子抢占独占。返回值:
     *  - `false`：[who] 为 [Owner.NONE],不做任何变更。
     *  - `true`：已自持(幂等)或取得独占;若原先由他方持有则直接抢占,
     *    告示中记下原持有方,原持有方须立即关闭 USB。
     */
    fun claim(who: Owner, reason: String): Boolean {
        synchronized(this) {
            if (who == Owner.NONE) return false
            val prev = _owner.value
            // When the current holder claims again, the notice is not rewritten, so the earlier
            // reason stays visible.
            if (prev == who) return true
            // The flow value changes before the notice text does, so a collector woken by this
            // change may still briefly read the previous lastChangeReason.
            _owner.value = who
            lastChangeReason = if (prev == Owner.NONE) {
                "$who 取得独占（$reason）"
            } else {
                "$who 抢占独占 ← 原持有 $prev（$reason）；原持有方须立即关闭 USB"
            }
            return true
        }
    }

    /**
     * 仅当 [who] 当前持有时释放(归 NONE)并写告示;[reason] 为空白时不附原因。
     * 与 [claim] 同步于同一把锁。
     */
    fun release(who: Owner, reason: String = "") {
        synchronized(this) {
            // A caller that no longer holds the session, for example after being pre-empted,
            // returns here and cannot clear the new owner's hold.
            if (_owner.value != who) return
            _owner.value = Owner.NONE
            lastChangeReason = "$who 释放独占" + if (reason.isBlank()) "" else "（$reason）"
        }
    }

    /** 刷新空闲标志(见 [photoLiveIdle])。 */
    fun markPhotoLiveIdle(idle: Boolean) { _photoLiveIdle.value = idle }
}
