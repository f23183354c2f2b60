/*
 * Keeps photo lifecycle records as one JSON array string in private SharedPreferences. Every
 * operation reads the whole list through getAll, changes it in memory and writes it all back
 * through save, so nothing is cached between calls. New records go to the front, so the list runs
 * newest first and trimming drops from the tail. Update and delete match by id, while lookups and
 * status changes match by phoneUploadName and take the first hit.
 */
package com.torvotra.instantprint.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torvotra.instantprint.data.model.PhotoLifecycleRecord
import com.torvotra.instantprint.data.model.PhotoLifecycleStatus
import java.lang.reflect.Type

class PhotoLifecycleRepository(context: Context) {

    companion object {
        private const val PREFS_NAME = "photo_lifecycle_prefs"
        private const val KEY_RECORDS = "records"
        private const val MAX_RECORDS = 500
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * The TypeToken keeps the generic element type, so Gson builds PhotoLifecycleRecord objects
     * rather than plain maps.
     */
    private val recordListType: Type = object : TypeToken<List<PhotoLifecycleRecord>>() {}.type

    fun getAll(): MutableList<PhotoLifecycleRecord> {
        // A missing key, JSON that parses to null, or any parse error all read as an empty list,
        // and the next save then overwrites the stored value.
        val json = prefs.getString(KEY_RECORDS, null) ?: return mutableListOf()
        return try {
            gson.fromJson(json, recordListType) ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    fun add(record: PhotoLifecycleRecord) {
        val list = getAll()
        // With 500 records stored, adding a 501st puts it at index 0 and trimIfNeed removes the
        // oldest one at the end.
        list.add(0, record)
        trimIfNeed(list)
        save(list)
    }

    fun findByUploadName(phoneUploadName: String): PhotoLifecycleRecord? {
        // If several records share a name, this returns the most recently added one, because the
        // list runs newest first.
        return getAll().find { it.phoneUploadName == phoneUploadName }
    }

    fun update(updated: PhotoLifecycleRecord) {
        val list = getAll()
        val index = list.indexOfFirst { it.id == updated.id }
        // If no record has this id, nothing is written.
        if (index >= 0) {
            list[index] = updated
            save(list)
        }
    }

    /** 通过 phoneUploadName 更新拼版文件名和状态 */
    fun updateStatusByName(
        phoneUploadName: String,
        status: PhotoLifecycleStatus,
        composedFilename: String? = null,
        printedCount: Int? = null,
        errorMessage: String? = null
    ) {
        val list = getAll()
        val index = list.indexOfFirst { it.phoneUploadName == phoneUploadName }
        // An unknown name is ignored and nothing is saved.
        if (index < 0) return
        val record = list[index]
        val now = System.currentTimeMillis()
        // A null composedFilename or printedCount keeps the old value. Each timestamp is set only
        // the first time its status is reached, so repeated calls leave it as it was. errorMessage
        // is always replaced, so leaving it out clears any earlier message.
        list[index] = record.copy(
            status = status,
            composedFilename = composedFilename ?: record.composedFilename,
            composedTime = if (status == PhotoLifecycleStatus.COMPOSED && record.composedTime == null) now else record.composedTime,
            printedTime = if (status == PhotoLifecycleStatus.PRINTED && record.printedTime == null) now else record.printedTime,
            printedCount = printedCount ?: record.printedCount,
            errorMessage = errorMessage
        )
        save(list)
    }

    fun delete(id: String) {
        val list = getAll()
        // Removes every record with this id and saves even when none matched.
        list.removeAll { it.id == id }
        save(list)
    }

    fun clearAll() {
        save(mutableListOf())
    }

    /**
     * 获取统计数据
     * @return Triple(总张数, 已出张数, 待出张数)
     */
    fun getStats(): Triple<Int, Int, Int> {
        val list = getAll()
        // All three values are photo counts: total and pending sum requested counts, while printed
        // sums printed counts.
        val total = list.sumOf { it.requestedCount }
        // For example, a PRINTED record with printedCount 2 plus an UPLOADED record requesting 3
        // gives (5, 2, 3). Statuses outside both filters count only toward the total.
        val printed = list.filter { it.status == PhotoLifecycleStatus.PRINTED }.sumOf { it.printedCount }
        val pending = list.filter { it.status in listOf(
            PhotoLifecycleStatus.UPLOADED,
            PhotoLifecycleStatus.COMPOSING,
            PhotoLifecycleStatus.COMPOSED,
            PhotoLifecycleStatus.PRINTING
        ) }.sumOf { it.requestedCount }
        return Triple(total, printed, pending)
    }

    private fun save(list: MutableList<PhotoLifecycleRecord>) {
        // apply updates the in-memory preferences at once, so the next getAll sees the change
        // while the disk write finishes in the background.
        prefs.edit().putString(KEY_RECORDS, gson.toJson(list)).apply()
    }

    private fun trimIfNeed(list: MutableList<PhotoLifecycleRecord>) {
        if (list.size > MAX_RECORDS) {
            while (list.size > MAX_RECORDS) {
                // Removing from the end drops the oldest records first.
                list.removeAt(list.size - 1)
            }
        }
    }
}
