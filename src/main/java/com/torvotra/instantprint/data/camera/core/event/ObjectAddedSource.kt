package com.torvotra.instantprint.data.camera.core.event

/**
 * 对象声明来源
 *
 * 标注 ObjectAdded 事件的来源通道。
 */
enum class ObjectAddedSource { USB, IP, FTP }
