/*
 * Saves bytes by writing and syncing a temporary file in the target's directory, then renaming it
 * onto the target path.
 */
package com.torvotra.instantprint.data.local

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object AtomicUploadFile {
    fun write(file: File, bytes: ByteArray) {
        val common = file.parentFile ?: throw IOException("缺少恢复目录")
        if (!common.isDirectory && !common.mkdirs()) throw IOException("无法创建恢复目录")
        // Write to a synced temp file first, then rename it over the target.
        val temporary = File.createTempFile("${file.name}.", ".tmp", common)
        try {
            FileOutputStream(temporary).use { output ->
                output.write(bytes)
                output.fd.sync()
            }
            if (!temporary.renameTo(file)) throw IOException("无法原子保存上传恢复记录")
        } finally {
            // After a successful rename there is no temporary file left to delete; after a failure
            // this removes the leftover.
            temporary.delete()
        }
    }
}
