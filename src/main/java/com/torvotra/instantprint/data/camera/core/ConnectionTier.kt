/*
 * Ranks connection progress by level. Only SESSION and READY count as connected, and only READY
 * allows transfers.
 */
package com.torvotra.instantprint.data.camera.core

/**
 * 四档连接等级。
 */
enum class ConnectionTier(val level: Int, val label: String) {
    NONE(0, "未连接"),

    PHYSICAL(1, "USB 已打开"),

    SESSION(2, "会话已建立"),

    READY(3, "就绪");

    val isConnected: Boolean get() = level >= SESSION.level
    val requiresReconnect: Boolean get() = level < SESSION.level
    val canTransfer: Boolean get() = this == READY
}
