/*
 * Keeps pending-confirm upload records as one JSON array in a single file and rewrites the whole
 * array on every change. Each public method takes the instance lock and loads the full list
 * through load. add and remove then edit the list and write it back through
 * AtomicUploadFile.write, while records only reads.
 */
package com.torvotra.instantprint.data.local

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException

class PhotoPendingConfirmFileStore(private val file: File) {
    private val gson = GsonBuilder().serializeNulls().create()
    private val lock = Any()

    fun add(records: List<PhotoPendingConfirmStore.Record>) {
        synchronized(lock) {
            if (records.isEmpty()) {
                return
            }
            val list = load()
            val recordKeys = records.map { it.albumId to it.objectKey }.toHashSet()
            // Drops stored entries that share an album and object key with an incoming record, so
            // re-adding a record replaces it; adding (3, "a") twice leaves one entry, the newer
            // one.
            list.removeAll { (it.albumId to it.objectKey) in recordKeys }
            list.addAll(records)
            AtomicUploadFile.write(file, gson.toJson(list).toByteArray())
        }
    }

    fun remove(albumId: Int, objectKeys: Set<String>) {
        synchronized(lock) {
            if (objectKeys.isEmpty()) {
                return
            }
            val list = load()
            list.removeAll { it.albumId == albumId && objectKeys.contains(it.objectKey) }
            AtomicUploadFile.write(file, gson.toJson(list).toByteArray())
        }
    }

    fun records(albumId: Int): List<PhotoPendingConfirmStore.Record> {
        return synchronized(lock) {
            // Returns one album's records with the oldest createdAt first.
            load()
                .filter { it.albumId == albumId }
                .sortedBy { it.createdAt }
        }
    }

    /**
     * A missing file counts as an empty list. A single malformed or incomplete entry throws
     * IOException, which fails the whole load, so every public method throws until the file is
     * readable.
     */
    private fun load(): MutableList<PhotoPendingConfirmStore.Record> {
        if (!file.exists()) {
            return mutableListOf()
        }
        return JsonParser.parseString(file.readText()).asJsonArray
            .map { element ->
                val record = gson.fromJson(element, PhotoPendingConfirmStore.Record::class.java)
                    ?: throw IOException("上传恢复记录为空")
                // Gson may leave non-null fields null, so check them explicitly
                if (
                    record.albumId <= 0 ||
                    record.objectKey.isNullOrBlank() ||
                    record.filename.isNullOrBlank() ||
                    record.itemId.isNullOrBlank()
                ) {
                    throw IOException("上传恢复记录不完整")
                }
                record
            }
            .toMutableList()
    }
}
