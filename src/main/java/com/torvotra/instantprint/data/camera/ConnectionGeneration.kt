/*
 * A holder keeps the value bump returns and later checks it with isValid; any later bump
 * invalidates it.
 */
package com.torvotra.instantprint.data.camera

/**
 * 连接世代号：用于判定某次连接/扫描记录的世代是否仍为当前世代
 */
class ConnectionGeneration {
    @Volatile
    var current: Long = 0
        private set

    /** 世代号加一并返回新值 */
    fun bump(): Long {
        current += 1
        return current
    }

    /** 世代仍为当前世代时返回 true，已失效返回 false */
    fun isValid(expected: Long): Boolean = expected == current
}
