/*
 * Turns a Canon GetEvent payload into an ordered list of CanonEvent values. It walks
 * length-prefixed little-endian blocks with one ByteBuffer, matches each block's code against the
 * constant sets below, and then jumps to the block's declared end. Bad framing stops the walk and
 * returns the events collected so far instead of throwing. handles then reduces a parsed list to
 * the handles of added and info-changed events.
 */
package com.torvotra.instantprint.data.camera.core

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 解析佳能 GetEvent 返回的二进制事件包。
 *
 * 格式: 重复的`[size:u32LE][code:u32LE][body bytes]`块。
 * 对象新增事件的 body 为 `[handle:u32LE][folder:u32LE][flags:u16LE]` (10B)，不足 10B 时只取 handle；
 * 其余对象事件 body = `[handle:u32LE]`。
 *
 * 未识别用 size 跳过；0xC100..0xC1FF 区段内未识别的 code 交给 onUnknownCode。
 */
object CanonEventParser {

    /** 解析事件 payload，按出现顺序返回事件列表；handle 为 0 的对象事件丢弃。 */
    fun parse(payload: ByteArray, onUnknownCode: (code: Int, sizeBytes: Int) -> Unit = { _, _ -> }): List<CanonEvent> {
        val docs = ArrayList<CanonEvent>()
        // Fewer than 8 bytes cannot hold even one block header, so the result is empty.
        if (payload.size < 8) return docs
        val bb = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        // Trailing bytes shorter than a header are ignored.
        while (bb.remaining() >= 8) {
            val blockStart = bb.position()
            val size = bb.int
            val code = bb.int
            // Size counts the 8-byte header itself, so a smaller value cannot frame a block and
            // parsing stops. A u32 at or above 0x80000000 reads back negative and also stops here.
            if (size < 8) break
            val blockEnd = blockStart + size
            // A block that claims to run past the payload ends the walk, and the events already
            // added are kept.
            if (blockEnd > payload.size) break
            // Body length is size minus 8; for example, size 18 gives 10 body bytes, enough for
            // the full handle/folder/flags form.
            val bodyAvail = blockEnd - bb.position()

            when (code) {
                in EOS_EVENT_OBJECT_ADDED_CODES -> {
                    // The folder value becomes storageId and flags becomes format. With only 4 to
                    // 9 body bytes, just the handle is read and both are 0.
                    if (bodyAvail >= 10) {
                        val handle = bb.int
                        val parentDir = bb.int
                        // Masking keeps the u16 unsigned, so 0xFFFF becomes 65535 instead of -1.
                        val flags = bb.short.toInt() and 0xFFFF
                        if (handle != 0) {
                            docs.add(CanonEvent.Added(handle = handle, storageId = parentDir, format = flags, code = code))
                        }
                    } else if (bodyAvail >= 4) {
                        val handle = bb.int
                        if (handle != 0) {
                            docs.add(CanonEvent.Added(handle = handle, storageId = 0, format = 0, code = code))
                        }
                    }
                }
                in EOS_EVENT_OBJECT_ADDED_HANDLE_ONLY_CODES -> {
                    if (bodyAvail >= 4) {
                        val handle = bb.int
                        if (handle != 0) {
                            docs.add(CanonEvent.Added(handle = handle, storageId = 0, format = 0, code = code))
                        }
                    }
                }
                in EOS_EVENT_OBJECT_REMOVED_CODES -> {
                    if (bodyAvail >= 4) {
                        val handle = bb.int
                        if (handle != 0) docs.add(CanonEvent.Removed(handle))
                    }
                }
                in EOS_EVENT_OBJECT_INFO_CHANGED_CODES -> {
                    if (bodyAvail >= 4) {
                        val handle = bb.int
                        if (handle != 0) docs.add(CanonEvent.InfoChanged(handle))
                    }
                }
                EOS_EVENT_OBJECT_RATING_CHANGED -> {
                    if (bodyAvail >= 4) {
                        val handle = bb.int
                        if (handle != 0) docs.add(CanonEvent.RatingChanged(handle))
                    }
                }
                EOS_EVENT_STORAGE_INFO_CHANGED -> {
                    // A storage change is reported even with no body, using storage 0.
                    val storage = if (bodyAvail >= 4) bb.int else 0
                    docs.add(CanonEvent.StorageChanged(storage))
                }
                EOS_EVENT_DEVICE_PROP_CHANGED -> {
                    val prop = if (bodyAvail >= 4) bb.int else 0
                    // With 4 to 7 body bytes the property is read but its value defaults to 0.
                    val value = if (bodyAvail >= 8) bb.int else 0
                    docs.add(CanonEvent.DevicePropChanged(prop, value))
                }
                in EOS_EVENT_IGNORED_CODES -> Unit
                else -> {
                    // Only unmatched codes in this range reach the callback, with a size that
                    // includes the header. Other unmatched codes are skipped silently.
                    if (code in 0xC100..0xC1FF) {
                        onUnknownCode(code, size)
                    }
                }
            }
            // Each branch reads a different amount of the body, or none. Seeking to blockEnd keeps
            // the next header aligned whether body bytes were left unread or the block had surplus
            // bytes.
            bb.position(blockEnd)
        }
        return docs
    }

    /** 提取 [CanonEvent.Added] / [CanonEvent.InfoChanged] 的 handle，其余事件丢弃。 */
    fun handles(events: List<CanonEvent>): List<Int> = buildList {
        // Order and duplicates are kept; Removed and other event kinds contribute nothing.
        for (e in events) {
            when (e) {
                is CanonEvent.Added -> add(e.handle)
                is CanonEvent.InfoChanged -> add(e.handle)
                else -> Unit
            }
        }
    }

    // 带 [handle][folder][flags] body 的对象新增事件。
    val EOS_EVENT_OBJECT_ADDED_CODES = setOf(
        0xC181,
        0xC1A7,
        0xC1B6,
    )

    // 只带 handle 的对象新增事件。
    val EOS_EVENT_OBJECT_ADDED_HANDLE_ONLY_CODES = setOf(
        0xC008,
    )

    val EOS_EVENT_OBJECT_REMOVED_CODES = setOf(0xC182)
    val EOS_EVENT_OBJECT_INFO_CHANGED_CODES = setOf(
        0xC187,
        0xC1A8,
    )
    const val EOS_EVENT_OBJECT_RATING_CHANGED = 0xC188
    const val EOS_EVENT_STORAGE_INFO_CHANGED = 0xC185
    const val EOS_EVENT_DEVICE_PROP_CHANGED = 0xC189

    // 这些事件解析时按 size 跳过（不调 onUnknownCode）。
    val EOS_EVENT_IGNORED_CODES = setOf(
        0xC18A,
        0xC18B,
        0xC18D,
        0xC194,
        0xC197,
        0xC1F6,
    )
}
