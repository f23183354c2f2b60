/*
 * Places each photo pool under the app's external files directory as photo_pool/<key>, with keys
 * "print" or "album_<int>", and keeps each pool's metadata JSON beside that root. dirFor and
 * metaFileFor send any invalid key to the print pool. moveIntoPool, deletePool and existingKeys
 * all resolve paths through those helpers. Photo listing only counts files with JPEG names and a
 * JPEG header, and skips thumbnails. Legacy root files and the FTP staging directory sit beside
 * the pools under the same base directory.
 */
package com.torvotra.instantprint.data.cache

import android.app.Application
import java.io.File

/**
 * 选片池的统一路径与归档规则。
 *
 * 每个选片池位于 `getExternalFilesDir(null)/photo_pool/<key>/` 下，照片原件在其中。
 * key 为 [KEY_PRINT]（打印页）或 `album_<albumId>`（相册）。
 */
object PhotoPool {

    /** 相册 key 的固定前缀。 */
    const val KEY_ALBUM_PREFIX = "album_"

    /** 打印页 key。 */
    const val KEY_PRINT = "print"

    /** 选片池根目录名。 */
    const val POOL_ROOT_DIR = "photo_pool"

    /** 从相册 id 派生 key。 */
    fun albumKey(albumId: Int): String = "$KEY_ALBUM_PREFIX$albumId"

    /** 是否合法 key（打印或 `album_<int>`）。 */
    fun isValidKey(key: String): Boolean =
        key == KEY_PRINT ||
            (key.startsWith(KEY_ALBUM_PREFIX) &&
                key.removePrefix(KEY_ALBUM_PREFIX).toIntOrNull() != null)

    /**
     * 从 key 解出 albumId（仅 `album_<int>`，否则为 null）。
     */
    fun albumIdOf(key: String): Int? = if (key.startsWith(KEY_ALBUM_PREFIX)) {
        // toIntOrNull accepts negatives, so "album_-3" gives -3, while "album_x" gives null.
        key.removePrefix(KEY_ALBUM_PREFIX).toIntOrNull()
    } else {
        null
    }

    /**
     * 人类可读名称：打印页、优先用相册名，回退 "相册 <id>"，最差显示 key。
     */
    fun displayName(key: String, albumName: String? = null): String = when {
        key == KEY_PRINT -> "打印页"
        // A blank album name is ignored. For example, key "album_7" with name " " falls through to
        // "相册 7".
        albumName?.takeIf { it.isNotBlank() } != null -> albumName
        albumIdOf(key) != null -> "相册 ${albumIdOf(key)}"
        else -> key
    }

    // ---------- Path / list helpers ----------

    /** 目录：`getExternalFilesDir(null)/photo_pool/<key>`（非法 key 落到打印）。 */
    fun dirFor(app: Application, key: String): File {
        val safeKey = if (isValidKey(key)) key else KEY_PRINT
        return File(File(app.getExternalFilesDir(null), POOL_ROOT_DIR), safeKey)
    }

    /** 元数据文件：`getExternalFilesDir(null)/photo_pool_meta_<key>.json`（非法 key 落到打印）。 */
    fun metaFileFor(app: Application, key: String): File {
        val safeKey = if (isValidKey(key)) key else KEY_PRINT
        return File(app.getExternalFilesDir(null), "photo_pool_meta_$safeKey.json")
    }

    /** 池子目录下的照片文件（.jpg/.jpeg，排除 `_thumb.jpg`，且文件头须为 JPEG）。 */
    fun photoFilesIn(dir: File): List<File> {
        if (!dir.isDirectory) return emptyList()
        // listFiles returns null on I/O failure, which becomes an empty list.
        return dir.listFiles { f ->
            f.isFile &&
                (f.name.endsWith(".jpg", true) || f.name.endsWith(".jpeg", true)) &&
                !f.name.endsWith("_thumb.jpg", true) &&
                isJpegFile(f)
        }?.toList().orEmpty()
    }

    /** 检查文件头是否为 JPEG 标记（FF D8 FF）；读取失败视为否。 */
    fun isJpegFile(file: File): Boolean = try {
        file.inputStream().use {
            val b = ByteArray(3)
            // A single read that returns fewer than three bytes, such as from an empty file,
            // counts as not JPEG.
            val n = it.read(b)
            n == 3 &&
                (b[0].toInt() and 0xFF) == 0xFF &&
                (b[1].toInt() and 0xFF) == 0xD8 &&
                (b[2].toInt() and 0xFF) == 0xFF
        }
    } catch (_: Exception) { false }

    /**
     * `photo_pool` 根目录下所有以合法 key 命名的子目录名（升序）。
     */
    fun existingKeys(app: Application): List<String> {
        val root = File(app.getExternalFilesDir(null), POOL_ROOT_DIR)
        if (!root.isDirectory) return emptyList()
        return root.listFiles { f -> f.isDirectory && isValidKey(f.name) }
            ?.map { it.name }?.sorted().orEmpty()
    }

    /**
     * 把原件搬进池子 [key] 目录。
     *
     * @param preferName 目标文件名；为空或空白则用 [src] 自身名。重名时追加 `-<n>` 后缀。
     * @return 移动后实际落点；失败则原样返回 [src]。
     */
    fun moveIntoPool(
        app: Application,
        src: File,
        key: String,
        preferName: String? = null,
    ): File {
        val dir = dirFor(app, key)
        // Failure is signalled by returning src itself, so callers detect it by comparing the
        // result with src.
        if (!dir.exists() && !dir.mkdirs()) return src
        // A file already inside the pool directory is left where it is.
        if (src.parentFile?.absolutePath == dir.absolutePath) return src
        val wantName = (preferName ?: src.name).ifBlank { src.name }
        var dst = File(dir, wantName)
        if (dst.exists()) {
            // For example, if "a.jpg" exists, the name becomes "a-1.jpg", then "a-2.jpg", and so
            // on. Because of dot > 0, ".hidden" is treated as all stem with no extension.
            val dot = wantName.lastIndexOf('.')
            val stem = if (dot > 0) wantName.substring(0, dot) else wantName
            val ext = if (dot > 0) wantName.substring(dot) else ""
            var i = 1
            while (dst.exists()) {
                dst = File(dir, "$stem-$i$ext")
                i++
            }
        }
        try {
            // Rename is tried first because it is cheap. If it fails, for example across
            // filesystems, the file is copied and the source is then deleted.
            if (src.renameTo(dst)) return dst
            dst = src.copyTo(dst, overwrite = true)
        } catch (_: Exception) {
            return src
        }
        try {
            // A failed delete is ignored, leaving the original in place alongside the copy, and
            // dst is still returned.
            src.delete()
        } catch (_: Exception) { }
        return dst
    }

    /**
     * 清理池子 [key] 目录。
     * @param preserveNames 要保留的文件名集合；为空则整目录清光并删除元数据文件。
     * @return 实际删除的照片张数（不含缩略图）。
     */
    fun deletePool(app: Application, key: String, preserveNames: Set<String> = emptySet()): Int {
        val dir = dirFor(app, key)
        // Blank names are dropped, so a set containing only blanks behaves like an empty set and
        // triggers a full wipe.
        val keep = preserveNames.filter { it.isNotBlank() }.toSet()
        var removed = 0
        for (f in photoFilesIn(dir)) {
            if (f.name in keep) continue
            // Only files passing photoFilesIn are counted. Files with a non-JPEG header are never
            // counted, and they are deleted only in the full-wipe branch.
            if (f.delete()) removed++
        }
        if (keep.isNotEmpty()) {
            // 有保留项：只删不属于保留项的缩略图。
            try {
                dir.listFiles()?.forEach { f ->
                    if (f.name.endsWith("_thumb.jpg", true) && f.name.removeSuffix("_thumb.jpg") !in keep) {
                        f.delete()
                    }
                }
            } catch (_: Exception) { }
        } else {
            // 无保留项：整个目录拆掉。
            try {
                dir.listFiles()?.forEach { it.delete() }
                dir.delete()
            } catch (_: Exception) { }
            // The metadata file is removed only on a full wipe, so a partial clean keeps it.
            try { metaFileFor(app, key).delete() } catch (_: Exception) { }
        }
        return removed
    }

    /**
     * 根目录(`getExternalFilesDir(null)`)下遗留的照片文件（.jpg/.jpeg，排除 `_thumb.jpg`）。
     */
    fun legacyRootFiles(app: Application): List<File> {
        // getExternalFilesDir can return null when external storage is unavailable. Unlike
        // photoFilesIn, these files get no JPEG header check.
        val dir = app.getExternalFilesDir(null) ?: return emptyList()
        return dir.listFiles { f ->
            f.isFile &&
                (f.name.endsWith(".jpg", true) || f.name.endsWith(".jpeg", true)) &&
                !f.name.endsWith("_thumb.jpg", true)
        }?.toList().orEmpty()
    }

    /** FTP 暂存目录(`getExternalFilesDir(null)/ftpTemp`)。 */
    fun ftpStagingDir(app: Application): File = File(app.getExternalFilesDir(null), "ftpTemp")
}
